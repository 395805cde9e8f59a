<?xml version="1.0" encoding="UTF-8"?>
<!-- <Project>.clearbi: the Flex application as Clear BI sees it (project, main application, folders,
     Flex SDK). Source: flex2ant-master.xml; parameter MAIN_APP. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes" encoding="UTF-8"/>
	<xsl:param name="MAIN_APP"/>

	<xsl:template match="/">
		<xsl:variable name="compiler" select="FlexMetadata/actionScriptProperties/compiler"/>
		<clearbi project="{FlexMetadata/ProjectInfo/@name}" mainApplication="{$MAIN_APP}"
				sourceFolder="{$compiler/@sourceFolderPath}" outputFolder="{$compiler/@outputFolderPath}"
				flexSdk="{FlexMetadata/ProjectInfo/@FLEX_SDK}"/>
	</xsl:template>
</xsl:stylesheet>
