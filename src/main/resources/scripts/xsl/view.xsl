<?xml version="1.0" encoding="UTF-8"?>
<!-- Creates the views of a schema file; commSeperator ends each statement. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:db="urn:soa-com:db">
  <xsl:output method="text"/>
  <xsl:param name="commSeperator" select="';'"/>
  <xsl:param name="dbtype"/>

  <xsl:template match="/db:table-definition">
    <xsl:for-each select="db:create_view|db:alter_view">
      <xsl:text>CREATE </xsl:text>
      <xsl:if test="self::db:alter_view">OR REPLACE </xsl:if>
      <xsl:value-of select="concat('VIEW ', @viewName)"/>
      <xsl:if test="db:columnName">
        <xsl:text> (</xsl:text>
        <xsl:for-each select="db:columnName">
          <xsl:value-of select="normalize-space(.)"/>
          <xsl:if test="position() != last()">, </xsl:if>
        </xsl:for-each>
        <xsl:text>)</xsl:text>
      </xsl:if>
      <xsl:value-of select="concat(' AS ', normalize-space(db:sqlStatement), $commSeperator, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
