<?xml version="1.0" encoding="UTF-8"?>
<!-- Tomcat: the data sources of the connection profile as Resource elements of the web application's
     context (WebContent/META-INF/context.xml). Input: <daoflex-properties><datasource name driver url user password/> -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes" encoding="UTF-8"/>
	<xsl:template match="/daoflex-properties">
		<Context>
			<xsl:for-each select="datasource">
				<Resource name="{@name}" auth="Container" type="javax.sql.DataSource"
					driverClassName="{@driver}" url="{@url}" username="{@user}" password="{@password}"
					maxActive="20" maxIdle="10" maxWait="-1"/>
			</xsl:for-each>
		</Context>
	</xsl:template>
</xsl:stylesheet>
