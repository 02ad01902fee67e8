<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a schema file (soa_db.xsd) into MySQL / MariaDB DDL: tables first, then their constraints, indexes and sequences, then the changes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:db="urn:soa-com:db">
  <xsl:output method="text"/>
  <xsl:param name="tables-tablespace"/>
  <xsl:variable name="nl" select="'&#10;'"/>

  <xsl:template match="/db:table-definition">
    <xsl:apply-templates select="db:create_table" mode="table"/>
    <xsl:apply-templates select="db:create_table/db:*[not(self::db:table)]"/>
    <xsl:apply-templates select="db:*[not(self::db:create_table or self::db:create_view or self::db:alter_view)]"/>
  </xsl:template>

  <xsl:template match="db:create_table" mode="table">
    <xsl:value-of select="concat('CREATE TABLE ', @tableName, ' (', $nl)"/>
    <xsl:for-each select="db:table/db:column">
      <xsl:text>  </xsl:text>
      <xsl:call-template name="column"/>
      <xsl:if test="position() != last() or ../db:primaryConstraint">,</xsl:if>
      <xsl:value-of select="$nl"/>
    </xsl:for-each>
    <xsl:for-each select="db:table/db:primaryConstraint">
      <xsl:value-of select="concat('  CONSTRAINT ', @constraintName, ' PRIMARY KEY (')"/>
      <xsl:call-template name="names"/>
      <xsl:value-of select="concat(')', $nl)"/>
    </xsl:for-each>
    <xsl:text>)</xsl:text>
    <xsl:if test="$tables-tablespace != ''"> TABLESPACE <xsl:value-of select="$tables-tablespace"/></xsl:if>
    <xsl:value-of select="concat(';', $nl, $nl)"/>
  </xsl:template>

  <xsl:template name="column">
    <xsl:value-of select="concat(normalize-space(.), ' ')"/>
    <xsl:choose>
      <xsl:when test="@type = 'varchar'">VARCHAR(<xsl:value-of select="@length"/>)</xsl:when>
      <xsl:when test="@type = 'char'">CHAR(<xsl:value-of select="@length"/>)</xsl:when>
      <xsl:when test="@type = 'integer'">INT</xsl:when>
      <xsl:when test="@type = 'bigint'">BIGINT</xsl:when>
      <xsl:when test="@type = 'smallint'">SMALLINT</xsl:when>
      <xsl:when test="@type = 'decimal'">DECIMAL(<xsl:value-of select="@precision"/><xsl:if test="@scale">,<xsl:value-of select="@scale"/></xsl:if>)</xsl:when>
      <xsl:when test="@type = 'float'">FLOAT</xsl:when>
      <xsl:when test="@type = 'double'">DOUBLE</xsl:when>
      <xsl:when test="@type = 'boolean'">BOOLEAN</xsl:when>
      <xsl:when test="@type = 'date'">DATE</xsl:when>
      <xsl:when test="@type = 'timestamp'">DATETIME</xsl:when>
      <xsl:when test="@type = 'clob'">LONGTEXT</xsl:when>
      <xsl:when test="@type = 'blob'">LONGBLOB</xsl:when>
    </xsl:choose>
    <xsl:if test="@nullable = 'false'"> NOT NULL</xsl:if>
    <xsl:if test="@default"> DEFAULT <xsl:value-of select="@default"/></xsl:if>
  </xsl:template>

  <xsl:template name="names">
    <xsl:for-each select="db:columnName">
      <xsl:value-of select="normalize-space(.)"/>
      <xsl:if test="position() != last()">, </xsl:if>
    </xsl:for-each>
  </xsl:template>

  <xsl:template name="table">
    <xsl:value-of select="(../@tableName | @tableName)[last()]"/>
  </xsl:template>

  <xsl:template match="db:uniqueConstraint">
    <xsl:value-of select="concat('ALTER TABLE ', ../@tableName, ' ADD CONSTRAINT ', @constraintName, ' UNIQUE (')"/>
    <xsl:call-template name="names"/>
    <xsl:value-of select="concat(');', $nl)"/>
  </xsl:template>

  <xsl:template match="db:primaryConstraint|db:addPrimaryKey">
    <xsl:text>ALTER TABLE </xsl:text><xsl:call-template name="table"/>
    <xsl:value-of select="concat(' ADD CONSTRAINT ', @constraintName, ' PRIMARY KEY (')"/>
    <xsl:call-template name="names"/>
    <xsl:value-of select="concat(');', $nl)"/>
  </xsl:template>

  <xsl:template match="db:foreignConstraint|db:addForeignConstraint">
    <xsl:text>ALTER TABLE </xsl:text><xsl:call-template name="table"/>
    <xsl:value-of select="concat(' ADD CONSTRAINT ', @constraintName, ' FOREIGN KEY (', normalize-space(db:columnName),
        ') REFERENCES ', normalize-space(db:refTable), ' (', normalize-space(db:refColumn), ')')"/>
    <xsl:if test="@onDeleteCascade = 'true'"> ON DELETE CASCADE</xsl:if>
    <xsl:value-of select="concat(';', $nl)"/>
  </xsl:template>

  <xsl:template match="db:index|db:createindex" name="create-index">
    <xsl:text>CREATE </xsl:text>
    <xsl:if test="@unique = 'true'">UNIQUE </xsl:if>
    <xsl:value-of select="concat('INDEX ', @indexName, ' ON ')"/><xsl:call-template name="table"/><xsl:text> (</xsl:text>
    <xsl:for-each select="db:indexColumn">
      <xsl:value-of select="normalize-space(.)"/>
      <xsl:if test="@order"><xsl:value-of select="concat(' ', translate(@order, 'acdes', 'ACDES'))"/></xsl:if>
      <xsl:if test="position() != last()">, </xsl:if>
    </xsl:for-each>
    <xsl:value-of select="concat(');', $nl)"/>
  </xsl:template>

  <xsl:template match="db:sequence">
    <xsl:value-of select="concat('CREATE SEQUENCE ', @sequenceName, ';', $nl)"/>
  </xsl:template>

  <xsl:template match="db:addcolumn">
    <xsl:value-of select="concat('ALTER TABLE ', @tableName, ' ADD COLUMN ')"/>
    <xsl:call-template name="column"/>
    <xsl:value-of select="concat(';', $nl)"/>
  </xsl:template>

  <xsl:template match="db:altercolumn">
    <xsl:value-of select="concat('ALTER TABLE ', @tableName, ' MODIFY COLUMN ')"/>
    <xsl:call-template name="column"/>
    <xsl:value-of select="concat(';', $nl)"/>
  </xsl:template>

  <xsl:template match="db:dropPrimaryKey">
    <xsl:value-of select="concat('ALTER TABLE ', @tableName, ' DROP PRIMARY KEY;', $nl)"/>
  </xsl:template>

  <xsl:template match="db:dropForeignConstraint">
    <xsl:value-of select="concat('ALTER TABLE ', @tableName, ' DROP FOREIGN KEY ', @constraintName, ';', $nl)"/>
  </xsl:template>

  <xsl:template match="db:dropindex">
    <xsl:value-of select="concat('DROP INDEX ', @indexName, ' ON ', @tableName, ';', $nl)"/>
  </xsl:template>

  <xsl:template match="db:recreateindex">
    <xsl:value-of select="concat('DROP INDEX ', @indexName, ' ON ', @tableName, ';', $nl)"/>
    <xsl:call-template name="create-index"/>
  </xsl:template>
</xsl:stylesheet>
