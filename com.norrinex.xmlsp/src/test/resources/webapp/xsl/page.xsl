<?xml version="1.0" encoding="ISO-8859-1"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<!-- *** Start String Table ***-->
<xsl:variable name="title">Name</xsl:variable>
<xsl:variable name="hint" select="'x'">Keep &amp; show</xsl:variable>
<!-- *** End String Table ***-->
<xsl:template match="/"><h1><xsl:value-of select="$title"/></h1></xsl:template>
</xsl:stylesheet>
