<?xml version="1.0" encoding="UTF-8"?>
<!-- The MXML self-initializing application of a Flex library: an application of the base class that
     self-initializer-as.xsl writes. Source: lib2ant-flex-config.xml; parameter CLASS_NAME (the base class). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="CLASS_NAME"/>

	<xsl:template match="/">
		<xsl:text>&lt;?xml version="1.0" encoding="utf-8"?&gt;&#10;&lt;local:</xsl:text>
		<xsl:value-of select="$CLASS_NAME"/>
		<xsl:text> xmlns:local="*" xmlns:mx="http://www.adobe.com/2006/mxml"/&gt;&#10;</xsl:text>
	</xsl:template>
</xsl:stylesheet>
