<?xml version="1.0" encoding="UTF-8"?>
<!-- websphere: the data source file is written in the form of Tomcat's context (WebContent/META-INF/context.xml) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="../tomcat/context.xsl"/>
</xsl:stylesheet>
