/*
 * Builds the text for the license and product detail panes: each formatter writes a string with
 * <b> and </b> markers, then parseStyles removes the markers and adds one bold StyleRange per
 * marked span to the caller's list, so the returned text and the added ranges must be used
 * together.
 */
package com.zaldetia.myflex.license.ui.preferences;

import com.zaldetia.myflex.licensemanagement.ILicense;
import com.zaldetia.myflex.licensemanagement.LicenseManager;
import com.zaldetia.myflex.util.Features;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.update.core.IFeature;

public class DetailsHelper {

	// extra spacing for values
	private static final String SPACE = "    ";
	private static final String BOLD_START = "<b>";
	private static final String BOLD_END = "</b>";

	private static final String PLATFORM_NEWLINE = System.getProperty( "line.separator" );


	/**
	 * Attributes are listed in sorted name order, and only those the LicenseManager marks visible;
	 * each shown name drops as many leading characters as "__license__" has.
	 */
	static String formatLicenseDescription( ILicenseNode node, List styles )  {
		ILicense license = node.getLicense();

		Object[] objects = license.getAttributeNames().toArray();
		Arrays.sort( objects );

		String str = BOLD_START + "License details" + BOLD_END + PLATFORM_NEWLINE + PLATFORM_NEWLINE;
		for ( int i = 0; i < objects.length; i++ ) {
			String key = (String)objects[i];
			if ( !LicenseManager.getInstance().isLicenseAttributeVisible( key ) )
				continue;
			str += SPACE;
			str += BOLD_START + key.substring( "__license__".length() ) + BOLD_END;
			str += SPACE;
			str += license.getAttribute( key );
			str += PLATFORM_NEWLINE;
		}
		return parseStyles( str, styles );
	}

	public static String formatProductDescription( IProductsTreeNode product, List styles ) {
		String str = BOLD_START + "Product details" + BOLD_END + PLATFORM_NEWLINE + PLATFORM_NEWLINE;

		// The first lookup passes true; if it finds nothing, the second passes false and a warning
		// line is added, and if neither finds a feature only the display name is shown.
		IFeature feature = Features.getFeature( product.getName(), true );
		if ( feature == null ) {
			feature = Features.getFeature( product.getName(), false );
			str += BOLD_START + "Warning, this feature is disabled on is not configured correctly" + BOLD_END + PLATFORM_NEWLINE + PLATFORM_NEWLINE;
		}

		if ( feature != null ) {

			str += SPACE + BOLD_START + "Id" + BOLD_END + SPACE + feature.getVersionedIdentifier().getIdentifier() + PLATFORM_NEWLINE;
			str += SPACE + BOLD_START + "Name" + BOLD_END + SPACE + feature.getLabel() + PLATFORM_NEWLINE;
			str += SPACE + BOLD_START + "Version" + BOLD_END + SPACE + feature.getVersionedIdentifier().getVersion() + PLATFORM_NEWLINE;
			str += SPACE + BOLD_START + "Provider" + BOLD_END + SPACE + feature.getProvider() + PLATFORM_NEWLINE;

			str += SPACE + BOLD_START + "Description" + BOLD_END + SPACE + feature.getDescription().getAnnotation() + PLATFORM_NEWLINE;

			str += PLATFORM_NEWLINE + BOLD_START + "License agreement" + BOLD_END + SPACE + PLATFORM_NEWLINE + PLATFORM_NEWLINE;

			str += feature.getLicense().getAnnotation() + PLATFORM_NEWLINE;
		}
		else {
			str += SPACE + product.getDisplayName();
		}
		return parseStyles( str, styles );
	}

	/**
	 * Example: "<b>Id</b>    x" gives "Id    x" and a bold range starting at 0 with length 2;
	 * ranges start at the output buffer length, so they index the stripped text.
	 */
	private static String parseStyles( String str, List styles ) {
		int pos = -1;
		int lastPos = 0;

		StringBuffer buf = new StringBuffer( str.length() );

		while ( lastPos < str.length() ) {
			pos = str.indexOf( BOLD_START, lastPos );
			if ( pos < 0 )
				break;
			buf.append( str.substring( lastPos, pos ) );
			lastPos = pos + BOLD_START.length();
			pos = str.indexOf( BOLD_END, lastPos );
			// A <b> with no closing </b> makes the bold run reach the end of the string.
			if ( pos < 0 ) pos = str.length();
			styles.add( new StyleRange( buf.length(), pos - lastPos, null, null, SWT.BOLD ) );
			buf.append( str.substring( lastPos, pos ) );
			// Math.min keeps the final substring from starting past the end when the closing
			// marker was missing.
			lastPos = Math.min( pos + BOLD_END.length(), str.length() );
		}
		buf.append( str.substring( lastPos, str.length() ) );
		return buf.toString();
	}
}
