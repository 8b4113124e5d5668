<?xml version="1.0" encoding="UTF-8"?>
<!--
    Simplified view of an iFlow model (.iflw), in the form that BpmnIFlowStreamNormalizer reads:
    versionInfo and resources first, then the model without its diagram layout and namespace
    prefixes. An element with an id is named after it (Collaboration_1, Participant_2,
    MessageFlow_3, Process_1, ServiceTask_4, ...), others keep their local name; each extension
    property becomes <key>value</key> under its extensionElements (<property key="...">value</property>
    where the key is no element name); property and header tables keep their rows and cells.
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
            <versionInfo>
                <name><xsl:value-of select="$iFlowName"/></name>
                <package><xsl:value-of select="$packageName"/></package>
                <version><xsl:value-of select="$version"/></version>
                <changeBy><xsl:value-of select="$changeBy"/></changeBy>
                <changeAt><xsl:value-of select="$changeAt"/></changeAt>
            </versionInfo>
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
            <resource>
                <name><xsl:value-of select="substring-before(substring-after($rest, ', name='), ', externalId=')"/></name>
                <type><xsl:value-of select="substring-before(substring-after($rest, ', objectType='), ', lastChangeDate=')"/></type>
            </resource>
            <xsl:call-template name="resources">
                <xsl:with-param name="rest" select="substring-after($rest, 'TrackedObject(super=')"/>
            </xsl:call-template>
        </xsl:if>
    </xsl:template>

    <xsl:template match="*[local-name() = 'BPMNDiagram']" priority="2"/>

    <!-- The tables are XML kept as text in the property value; written out unescaped, they are rows and cells again. -->
    <xsl:template match="*[local-name() = 'property' and (key = 'propertyTable' or key = 'headerTable')]" priority="2">
        <xsl:element name="{key}">
            <xsl:value-of select="value" disable-output-escaping="yes"/>
        </xsl:element>
    </xsl:template>

    <xsl:template match="*[local-name() = 'property' and key]">
        <xsl:choose>
            <xsl:when test="translate(key, 'abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-.', '') = ''
                            and translate(substring(key, 1, 1), '0123456789-.', '') != ''">
                <xsl:element name="{key}">
                    <xsl:value-of select="value"/>
                </xsl:element>
            </xsl:when>
            <xsl:otherwise>
                <property key="{key}">
                    <xsl:value-of select="value"/>
                </property>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="*[@id != '']">
        <xsl:element name="{@id}">
            <xsl:copy-of select="@*[local-name() != 'id']"/>
            <xsl:apply-templates/>
        </xsl:element>
    </xsl:template>

    <xsl:template match="*">
        <xsl:element name="{local-name()}">
            <xsl:copy-of select="@*"/>
            <xsl:apply-templates/>
        </xsl:element>
    </xsl:template>
</xsl:stylesheet>
