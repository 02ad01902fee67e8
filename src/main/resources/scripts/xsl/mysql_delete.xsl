<?xml version="1.0" encoding="UTF-8"?>
<!-- Removes what mysql.xsl creates from a schema file: its foreign keys, then its tables in reverse order, and its sequences. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:db="urn:soa-com:db">
  <xsl:output method="text"/>
  <xsl:param name="tables-tablespace"/>
  <xsl:param name="indexes-tablespace"/>
  <xsl:variable name="nl" select="'&#10;'"/>

  <xsl:template match="/db:table-definition">
    <xsl:for-each select="db:create_table/db:foreignConstraint | db:addForeignConstraint">
      <xsl:value-of select="concat('ALTER TABLE ', (../@tableName | @tableName)[last()], ' DROP FOREIGN KEY IF EXISTS ', @constraintName, ';', $nl)"/>
    </xsl:for-each>
    <xsl:for-each select="db:create_table">
      <xsl:sort select="position()" data-type="number" order="descending"/>
      <xsl:value-of select="concat('DROP TABLE IF EXISTS ', @tableName, ';', $nl)"/>
    </xsl:for-each>
    <xsl:for-each select="db:create_table/db:sequence">
      <xsl:value-of select="concat('DROP SEQUENCE IF EXISTS ', @sequenceName, ';', $nl)"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
