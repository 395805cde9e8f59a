<?xml version="1.0" encoding="UTF-8"?>
<!-- flex2ant-self-init-build.xml of a Flex library: mxmlc of the Flex SDK compiles the self-initializing
     application that Flex2Ant wrote into the source folder (it refers to every class of the library).
     Source: flex2ant-master.xml, library paths made absolute; parameters SELF_INIT_MXML, MAIN_APP. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes" encoding="UTF-8"/>
	<xsl:param name="SELF_INIT_MXML"/>
	<xsl:param name="MAIN_APP"/>

	<xsl:template match="/">
		<project name="{FlexMetadata/ProjectInfo/@name} self-init" default="build" basedir=".">
			<description>Builds the self-initializing application of the Flex library <xsl:value-of select="$MAIN_APP"/> with mxmlc</description>
			<property file="flex2ant-build.properties"/>
			<target name="build" description="Compiles ${{src.dir}}/{$SELF_INIT_MXML}.mxml into ${{output.dir}}/{$SELF_INIT_MXML}.swf">
				<mkdir dir="${{output.dir}}"/>
				<java jar="${{FLEX_HOME}}/lib/mxmlc.jar" fork="true" failonerror="true" dir="${{basedir}}">
					<xsl:call-template name="compiler-options"/>
					<arg value="-output=${{output.dir}}/{$SELF_INIT_MXML}.swf"/>
					<arg value="${{src.dir}}/{$SELF_INIT_MXML}.mxml"/>
				</java>
			</target>
			<target name="clean" description="Deletes the compiled self-initializing application">
				<delete file="${{output.dir}}/{$SELF_INIT_MXML}.swf"/>
			</target>
		</project>
	</xsl:template>

	<!-- the project's compiler settings as mxmlc arguments -->
	<xsl:template name="compiler-options">
		<xsl:variable name="compiler" select="/FlexMetadata/actionScriptProperties/compiler"/>
		<arg value="+flexlib=${{PROJECT_FRAMEWORKS}}"/>
		<xsl:if test="$compiler/@useApolloConfig = 'true'">
			<arg value="+configname=air"/>
		</xsl:if>
		<arg value="-source-path+=${{src.dir}}"/>
		<xsl:for-each select="$compiler/compilerSourcePath/compilerSourcePathEntry">
			<arg value="-source-path+={@path}"/>
		</xsl:for-each>
		<xsl:for-each select="/FlexMetadata/CompilerLibraries/Library[@Type = 'SDK']">
			<xsl:call-template name="library">
				<xsl:with-param name="path" select="@Path"/>
				<xsl:with-param name="linkType" select="(@LinkType = 'External') * 2 + (@LinkType = 'RSL') * 3 + (@LinkType = 'CrossDomainRSL') * 4"/>
				<xsl:with-param name="rsls" select="@RslUrl"/>
			</xsl:call-template>
		</xsl:for-each>
		<xsl:for-each select="$compiler/libraryPath/libraryPathEntry">
			<xsl:call-template name="library">
				<xsl:with-param name="path" select="@path"/>
				<xsl:with-param name="linkType">
					<xsl:choose>
						<xsl:when test="string(@linkType) != '' and not(@useDefaultLinkType = 'true')"><xsl:value-of select="@linkType"/></xsl:when>
						<xsl:otherwise><xsl:value-of select="../@defaultLinkType"/></xsl:otherwise>
					</xsl:choose>
				</xsl:with-param>
				<xsl:with-param name="rsls">
					<xsl:value-of select="@rslUrl"/>
					<xsl:for-each select="crossDomainRsls/crossDomainRslEntry">
						<xsl:if test="position() > 1">,</xsl:if>
						<xsl:value-of select="concat(@rslUrl, ',', @policyFileUrl)"/>
					</xsl:for-each>
				</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
		<xsl:if test="$compiler/@strict"><arg value="-strict={$compiler/@strict}"/></xsl:if>
		<xsl:if test="$compiler/@warn"><arg value="-warnings={$compiler/@warn}"/></xsl:if>
		<xsl:if test="$compiler/@generateAccessible"><arg value="-accessible={$compiler/@generateAccessible}"/></xsl:if>
		<xsl:if test="$compiler/@verifyDigests"><arg value="-verify-digests={$compiler/@verifyDigests}"/></xsl:if>
		<xsl:if test="normalize-space($compiler/@additionalCompilerArguments) != ''">
			<arg line="{$compiler/@additionalCompilerArguments}"/>
		</xsl:if>
	</xsl:template>

	<!-- one library: 1 internal (merged into code), 2 external, 3 RSL, 4 cross-domain RSL -->
	<xsl:template name="library">
		<xsl:param name="path"/>
		<xsl:param name="linkType"/>
		<xsl:param name="rsls"/>
		<xsl:choose>
			<xsl:when test="$linkType = 2"><arg value="-external-library-path+={$path}"/></xsl:when>
			<xsl:when test="$linkType = 3 or $linkType = 4"><arg value="-runtime-shared-library-path+={$path},{$rsls}"/></xsl:when>
			<xsl:otherwise><arg value="-library-path+={$path}"/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
