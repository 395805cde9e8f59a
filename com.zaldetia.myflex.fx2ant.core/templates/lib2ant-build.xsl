<?xml version="1.0" encoding="UTF-8"?>
<!-- flex2ant-build.xml of a Flex library: compc of the Flex SDK compiles the library into a SWC with the
     configuration lib2ant-flex-config.xml and the project's compiler options. Source: flex2ant-master.xml,
     library paths made absolute; parameters FLEX_CONFIG (the configuration file), MAIN_APP. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes" encoding="UTF-8"/>
	<xsl:param name="FLEX_CONFIG"/>
	<xsl:param name="MAIN_APP"/>

	<xsl:template match="/">
		<xsl:variable name="compiler" select="FlexMetadata/actionScriptProperties/compiler"/>
		<project name="{FlexMetadata/ProjectInfo/@name}" default="build" basedir=".">
			<description>Builds the Flex library <xsl:value-of select="FlexMetadata/ProjectInfo/@name"/> with compc</description>
			<property file="flex2ant-build.properties"/>
			<property name="flex.config" value="{$FLEX_CONFIG}"/>
			<target name="build" description="Compiles the library into ${{output.dir}}/${{app.name}}.swc">
				<mkdir dir="${{output.dir}}"/>
				<java jar="${{FLEX_HOME}}/lib/compc.jar" fork="true" failonerror="true" dir="${{basedir}}">
					<arg value="+flexlib=${{PROJECT_FRAMEWORKS}}"/>
					<xsl:if test="$compiler/@useApolloConfig = 'true'">
						<arg value="+configname=air"/>
					</xsl:if>
					<arg value="-load-config+=${{flex.config}}"/>
					<xsl:if test="$compiler/@strict"><arg value="-strict={$compiler/@strict}"/></xsl:if>
					<xsl:if test="$compiler/@warn"><arg value="-warnings={$compiler/@warn}"/></xsl:if>
					<xsl:if test="$compiler/@generateAccessible"><arg value="-accessible={$compiler/@generateAccessible}"/></xsl:if>
					<xsl:if test="normalize-space($compiler/@additionalCompilerArguments) != ''">
						<arg line="{$compiler/@additionalCompilerArguments}"/>
					</xsl:if>
					<arg value="-output=${{output.dir}}/${{app.name}}.swc"/>
				</java>
			</target>
			<target name="clean" description="Deletes the compiled library">
				<delete file="${{output.dir}}/${{app.name}}.swc"/>
			</target>
		</project>
	</xsl:template>
</xsl:stylesheet>
