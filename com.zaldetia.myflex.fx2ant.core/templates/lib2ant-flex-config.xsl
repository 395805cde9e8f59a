<?xml version="1.0" encoding="UTF-8"?>
<!-- lib2ant-flex-config.xml of a Flex library: the compc configuration of the library's settings (source
     path, libraries, namespaces, classes and resources it includes), loaded on top of the SDK's
     flex-config.xml. Relative paths are relative to this file, the project folder. Source: flex2ant-master.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes" encoding="UTF-8"/>

	<xsl:template match="/">
		<xsl:variable name="compiler" select="FlexMetadata/actionScriptProperties/compiler"/>
		<xsl:variable name="library" select="FlexMetadata/flexLibProperties"/>
		<xsl:variable name="libraries" select="FlexMetadata/CompilerLibraries/Library[@Type != 'SDK']"/>
		<xsl:variable name="defaultLinkType" select="$compiler/libraryPath/@defaultLinkType"/>
		<xsl:variable name="external" select="$libraries[@LinkType != 'Internal' or not(@LinkType) and $defaultLinkType = 2]"/>
		<xsl:variable name="internal" select="$libraries[@LinkType = 'Internal' or not(@LinkType) and not($defaultLinkType = 2)]"/>
		<flex-config>
			<compiler>
				<source-path append="true">
					<path-element><xsl:value-of select="$compiler/@sourceFolderPath"/></path-element>
					<xsl:for-each select="$compiler/compilerSourcePath/compilerSourcePathEntry">
						<path-element><xsl:value-of select="@path"/></path-element>
					</xsl:for-each>
				</source-path>
				<xsl:if test="$internal">
					<library-path append="true">
						<xsl:for-each select="$internal">
							<path-element><xsl:value-of select="@AbsPath"/></path-element>
						</xsl:for-each>
					</library-path>
				</xsl:if>
				<xsl:if test="$external">
					<external-library-path append="true">
						<xsl:for-each select="$external">
							<path-element><xsl:value-of select="@AbsPath"/></path-element>
						</xsl:for-each>
					</external-library-path>
				</xsl:if>
				<xsl:if test="$library/namespaceManifests/namespaceManifestEntry">
					<namespaces>
						<xsl:for-each select="$library/namespaceManifests/namespaceManifestEntry">
							<namespace>
								<uri><xsl:value-of select="@namespace"/></uri>
								<manifest><xsl:value-of select="@manifest"/></manifest>
							</namespace>
						</xsl:for-each>
					</namespaces>
				</xsl:if>
			</compiler>
			<xsl:choose>
				<xsl:when test="$library/@includeAllClasses = 'true'">
					<include-sources>
						<path-element><xsl:value-of select="$compiler/@sourceFolderPath"/></path-element>
					</include-sources>
				</xsl:when>
				<xsl:otherwise>
					<include-classes>
						<xsl:for-each select="$library/includeClasses/classEntry">
							<class><xsl:value-of select="@path"/></class>
						</xsl:for-each>
					</include-classes>
				</xsl:otherwise>
			</xsl:choose>
			<xsl:for-each select="$library/includeResources/resourceEntry">
				<include-file>
					<name><xsl:value-of select="@destPath"/></name>
					<path><xsl:value-of select="concat($compiler/@sourceFolderPath, '/', @sourcePath)"/></path>
				</include-file>
			</xsl:for-each>
		</flex-config>
	</xsl:template>
</xsl:stylesheet>
