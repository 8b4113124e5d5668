<?xml version="1.0" encoding="UTF-8"?>
<!--
    Human-readable view of an iFlow model (.iflw): iFlow data and resources first, then the model
    without its diagram layout and namespace prefixes; each extension property becomes one
    <property key="...">value</property> line directly under its element.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xalan="http://xml.apache.org/xslt"
                exclude-result-prefixes="xalan">

    <xsl:output method="xml" encoding="UTF-8" indent="yes" xalan:indent-amount="4"/>
    <xsl:strip-space elements="*"/>

    <xsl:param name="iFlowName"/>
    <xsl:param name="packageName"/>
    <xsl:param name="version"/>
    <xsl:param name="changeBy"/>
    <xsl:param name="changeAt"/>
    <!-- A Java list reaches the stylesheet as its toString() text (extension functions are off):
         "[TrackedObject(super=TrackedObject(id=...), ..., name=..., externalId=..., ..., objectType=..., lastChangeDate=..., ...), ...]" -->
    <xsl:param name="resources"/>
    <xsl:param name="length" select="0"/>

    <xsl:template match="/">
        <simplifiedIFlow>
            <iFlow name="{$iFlowName}" package="{$packageName}" version="{$version}" changedBy="{$changeBy}" changedAt="{$changeAt}"/>
            <resources count="{$length}">
                <xsl:call-template name="resources">
                    <xsl:with-param name="rest" select="substring-after($resources, 'TrackedObject(super=')"/>
                </xsl:call-template>
            </resources>
            <xsl:apply-templates select="/*/*"/>
        </simplifiedIFlow>
    </xsl:template>

    <xsl:template name="resources">
        <xsl:param name="rest"/>
        <xsl:if test="$rest != ''">
            <resource name="{substring-before(substring-after($rest, ', name='), ', externalId=')}"
                      type="{substring-before(substring-after($rest, ', objectType='), ', lastChangeDate=')}"/>
            <xsl:call-template name="resources">
                <xsl:with-param name="rest" select="substring-after($rest, 'TrackedObject(super=')"/>
            </xsl:call-template>
        </xsl:if>
    </xsl:template>

    <xsl:template match="*[local-name() = 'BPMNDiagram']"/>

    <xsl:template match="*[local-name() = 'extensionElements']">
        <xsl:apply-templates/>
    </xsl:template>

    <xsl:template match="*[local-name() = 'property' and key]">
        <property key="{key}">
            <xsl:value-of select="value"/>
        </property>
    </xsl:template>

    <xsl:template match="*">
        <xsl:element name="{local-name()}">
            <xsl:for-each select="@*">
                <xsl:attribute name="{local-name()}">
                    <xsl:value-of select="."/>
                </xsl:attribute>
            </xsl:for-each>
            <xsl:apply-templates/>
        </xsl:element>
    </xsl:template>
</xsl:stylesheet>
