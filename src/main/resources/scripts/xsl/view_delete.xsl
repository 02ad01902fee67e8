<?xml version="1.0" encoding="UTF-8"?>
<!-- Drops the views of a schema file, the last first; commSeperator ends each statement. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:db="urn:soa-com:db">
  <xsl:output method="text"/>
  <xsl:param name="commSeperator" select="';'"/>
  <xsl:param name="dbtype"/>

  <xsl:template match="/db:table-definition">
    <xsl:for-each select="db:create_view">
      <xsl:sort select="position()" data-type="number" order="descending"/>
      <xsl:value-of select="concat('DROP VIEW IF EXISTS ', @viewName, $commSeperator, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
