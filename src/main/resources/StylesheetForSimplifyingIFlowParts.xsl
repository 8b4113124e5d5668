<?xml version="1.0" encoding="UTF-8"?>
<!--
    Selected parts of an iFlow model (.iflw), in the form that
    TrackedObjectsComparisonService.createElementNameToDiffLinesMap groups by: each part is a child
    of simplifiedIFlow named after the id of its element.
      "X"                   <X attributes>children except extension elements and documentation</X>
      "X|extensionElements" <X attributes><extensionElements id="X">properties</extensionElements></X>
      "X|documentation"     <documentation>text</documentation>
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
    <xsl:strip-space elements="*"/>

    <!-- A Java set reaches the stylesheet as its toString() text "[a, b]" (extension functions are off). -->
    <xsl:param name="elementNames"/>
    <xsl:variable name="names" select="concat(', ', substring($elementNames, 2, string-length($elementNames) - 2), ', ')"/>

    <xsl:template match="/">
        <simplifiedIFlow>
            <xsl:for-each select="//*[@id]">
                <xsl:variable name="id" select="string(@id)"/>
                <xsl:choose>
                    <xsl:when test="contains($names, concat(', ', $id, '|extensionElements, '))">
                        <xsl:element name="{$id}">
                            <xsl:apply-templates select="@*[local-name() != 'id']"/>
                            <!-- An empty extensionElements line would be taken for a part of its own. -->
                            <xsl:if test="*[local-name() = 'extensionElements']/*">
                                <extensionElements id="{$id}">
                                    <xsl:apply-templates select="*[local-name() = 'extensionElements']/*"/>
                                </extensionElements>
                            </xsl:if>
                        </xsl:element>
                    </xsl:when>
                    <xsl:when test="contains($names, concat(', ', $id, ', '))">
                        <xsl:element name="{$id}">
                            <xsl:apply-templates select="@*[local-name() != 'id'] | node()[not(local-name() = 'extensionElements' or local-name() = 'documentation')]"/>
                        </xsl:element>
                    </xsl:when>
                </xsl:choose>
                <xsl:if test="contains($names, concat(', ', $id, '|documentation, '))">
                    <documentation>
                        <xsl:value-of select="*[local-name() = 'documentation']"/>
                    </documentation>
                </xsl:if>
            </xsl:for-each>
        </simplifiedIFlow>
    </xsl:template>

    <xsl:template match="*[local-name() = 'property' and key]">
        <property key="{key}">
            <xsl:value-of select="value"/>
        </property>
    </xsl:template>

    <xsl:template match="*">
        <xsl:element name="{local-name()}">
            <xsl:apply-templates select="@* | node()"/>
        </xsl:element>
    </xsl:template>

    <xsl:template match="@*">
        <xsl:attribute name="{local-name()}">
            <xsl:value-of select="."/>
        </xsl:attribute>
    </xsl:template>
</xsl:stylesheet>
