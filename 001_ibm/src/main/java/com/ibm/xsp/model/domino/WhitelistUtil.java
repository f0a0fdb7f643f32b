package com.ibm.xsp.model.domino;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx2;
import com.ibm.xsp.application.ApplicationExImpl;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.domino.DominoLogger;

import java.util.Arrays;

import lotus.domino.Database;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Decides whether a databaseName URL parameter is honored, based on the application options.
 */
public class WhitelistUtil {

	/**
	 * Returns whether the application option
	 * "xsp.data.domino.ignoreRequestParams" is set.
	 * <p>
	 * The option value is compared case-insensitively to "true".
	 */
	public static boolean isOptionIgnoreRequestParams(FacesContextEx context) {
		final String optionName = "xsp.data.domino.ignoreRequestParams";

		String optionValue = context.getProperty(optionName);

		// Putting the literal first makes a missing option (null) read as false. "TRUE" and "True"
		// read as true.
		boolean isOptionSet = "true".equalsIgnoreCase(optionValue);

		return isOptionSet;
	}

	/**
	 * The trimmed option value is compared to "ignore", "error",
	 * "apply", and "whitelist". The default behavior is to use the whitelist.
	 * <p>
	 * xsp.data.domino.param.databaseName.usage
	 */
	public static int getParamDatabaseNameUsage(final FacesContextEx context) {
		final String optionName = "xsp.data.domino.param.databaseName.usage";

		String optionValue = context.getProperty(optionName);

		// Trimmed but compared case-sensitively, so "Error" is treated as unknown and falls back
		// to the whitelist.
		optionValue = optionValue == null ? null : optionValue.trim();

		int parsed;
		if (null == optionValue || optionValue.isEmpty()) {
			parsed = USAGE_WHITELIST;
		} else if ("ignore".equals(optionValue)) {
			parsed = USAGE_IGNORE;
		} else if ("error".equals(optionValue)) {
			parsed = USAGE_ERROR;
		} else if ("apply".equals(optionValue)) {
			parsed = USAGE_APPLY;
		} else if ("whitelist".equals(optionValue)) {
			parsed = USAGE_WHITELIST;
		} else {
			if (DominoLogger.DOCUMENT.isTraceDebugEnabled()) {
				DominoLogger.DOCUMENT.traceDebugp(WhitelistUtil.class,
						"getDatabaseParamEnablement", "Unknown value for option: "
								+ optionName + "=" + optionValue);
			}

			// Unknown values are traced, then treated like the default, never rejected.
			parsed = USAGE_WHITELIST;
		}

		return parsed;
	}

	public static final int USAGE_WHITELIST = 1;
	public static final int USAGE_APPLY = 2;
	public static final int USAGE_IGNORE = 3;
	public static final int USAGE_ERROR = 4;

	/**
	 * Returns whether a user-specified databaseName request parameter value is
	 * allowed based on the application option
	 * "xsp.data.domino.param.databaseName.whitelist".
	 *
	 * @param context
	 *            FacesContext object
	 * @param urlDatabaseName
	 *            databaseName URL parameter value to check for whether it is
	 *            allowed
	 * @return whether urlDatabaseName is allowed
	 */
	public static boolean isAllowedByWhitelist(FacesContextEx context,
			String urlDatabaseName) {
		// A null result means the parameter is empty, malformed or has no database part. Such
		// values are allowed without any whitelist check.
		String[] urlParamParts = parseUrlDbName(urlDatabaseName);

		if (null == urlParamParts) {
			return true;
		}

		String urlParamServerPart;
		String urlParamDbPart;

		{
			urlParamServerPart = urlParamParts[0];

			urlParamDbPart = urlParamParts[1];
		}

		Whitelist whitelist = getWhitelist(context);

		// The default whitelist checks only the server part: any database on the current server is
		// allowed, and an empty server part means the current server.
		if (WhitelistType.DEFAULT == whitelist.whitelistType) {
			boolean isServerPartAllowed = StringUtil
					.isEmpty(urlParamServerPart)
					|| isParamMatchCurrentServer(context,
							whitelist.variants, urlParamServerPart);

			// Default whitelist of current server only: allow databaseName
			// parameter that
			// applies to the current server
			return isServerPartAllowed;
		} else {
			// Entries are tried in configured order. The first match allows the value, and no
			// match rejects it.
			for (WhitelistEntry entry : whitelist.overriddenEntryValues) {
				if (isAllowedByWhitelistEntry(context, entry,
						whitelist.variants, urlParamServerPart, urlParamDbPart)) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Throws a FacesExceptionEx2 for disallowed URL parameter
	 * databaseName based on the application whitelist.
	 */
	public static void handleParamDisallowByWhitelist(FacesContextEx contextEx,
			String databaseName) {
		// Always throws, so this method never returns normally.
		String param = "&databaseName=" + databaseName;
		String option = "xsp.data.domino.param.databaseName.whitelist";

		Object[] errorParams = { param, option, databaseName };

		String msg = "CLFAD0382E: The databaseName URL parameter value is not one of the allowed database names. The parameter is {0}. The allowed names are configured in the option {1}.";

		msg = StringUtil.format(msg, errorParams);

		String errorCodePrefix = "CLFAD";
		int errorCodeNumber = 382;

		throw new FacesExceptionEx2(msg, errorCodePrefix, errorCodeNumber,
				errorParams);
	}

	/**
	 * Throws a FacesExceptionEx2 for disallowed URL parameter
	 * databaseName based on the application configuration.
	 */
	public static void handleParamDisallowed(FacesContextEx contextEx,
			String databaseName) {
		String param = "&databaseName=" + databaseName;
		String option = "xsp.data.domino.param.databaseName.usage=error";

		Object[] errorParams = { param, option, databaseName };

		String msg = "CLFAD0383E: The databaseName URL parameter cannot be used in this application. The parameter is {0}. It is disallowed by the application option {1}.";

		msg = StringUtil.format(msg, errorParams);

		String errorCodePrefix = "CLFAD";
		int errorCodeNumber = 383;

		throw new FacesExceptionEx2(msg, errorCodePrefix, errorCodeNumber,
				errorParams);
	}

	private enum WhitelistType {
		DEFAULT, OVERRIDDEN
	}

	private enum ServerPartType {
		CURRENT_SERVER, NAMED
	}

	private enum DatabasePartType {
		ANY_APPLICATION, NAMED
	}

	private static Whitelist getWhitelist(FacesContextEx context) {
		ApplicationExImpl app = (ApplicationExImpl) context.getApplicationEx();

		// Parsed once per application and cached under APP_OBJECT_KEY. Later changes to the option
		// are not seen while the cached object exists.
		Whitelist whitelist = (Whitelist) app.getObject(APP_OBJECT_KEY);

		if (null == whitelist) {
			String whitelistOptionName = "xsp.data.domino.param.databaseName.whitelist";

			String whitelistOptionValue = context.getApplicationEx()
					.getApplicationProperty(whitelistOptionName, null);

			whitelist = parseWhitelist(whitelistOptionValue);

			// Must run after parsing, because whether server name variants are needed depends on
			// the parsed entries.
			whitelist.variants = findCurrentServerNameVariants(context,
					whitelist);

			app.putObject(APP_OBJECT_KEY, whitelist);
		}

		return whitelist;
	}

	private static class WhitelistEntry {

		private ServerPartType serverPartType;

		private String namedServer;

		private DatabasePartType databasePartType;

		private String namedDatabase;

		private WhitelistEntry(ServerPartType serverPartType,
				String namedServer, DatabasePartType databasePartType,
				String namedDatabase) {
			this.serverPartType = serverPartType;
			this.namedServer = namedServer;

			this.databasePartType = databasePartType;
			this.namedDatabase = namedDatabase;
		}
	}

	private static class Whitelist {
		private WhitelistType whitelistType;

		private WhitelistEntry[] overriddenEntryValues;

		private CurrentServerNameVariants variants;

		private Whitelist(WhitelistType whitelistType,
				WhitelistEntry[] overriddenEntryValues) {
			this.whitelistType = whitelistType;

			this.overriddenEntryValues = overriddenEntryValues;
		}
	}

	private static Whitelist parseWhitelist(String whitelist) {
		whitelist = whitelist == null ? null : whitelist.trim();

		if (null == whitelist || whitelist.isEmpty()) {
			return new Whitelist(WhitelistType.DEFAULT, null);
		}

		String[] trimmedEntries = StringUtil.splitString(whitelist, ',', true);

		// Sized for the case where every entry is usable and trimmed afterwards. For example,
		// three comma-separated pieces of which one is blank give three slots, and the array is
		// copied down to length 2.
		WhitelistEntry[] nonEmptyEntries = new WhitelistEntry[trimmedEntries.length];
		int nonEmptyIndex = 0;

		for (int stringArrIndex = 0; stringArrIndex < trimmedEntries.length; stringArrIndex++) {
			WhitelistEntry entry = parseEntry(trimmedEntries[stringArrIndex]);

			if (null != entry) {
				nonEmptyEntries[nonEmptyIndex++] = entry;
			}
		}

		// If no entry is usable, the default whitelist applies instead of an empty list that would
		// reject everything.
		if (nonEmptyIndex == 0) {
			// No usable entries: use the default whitelist
			return new Whitelist(WhitelistType.DEFAULT, null);
		}

		if (nonEmptyIndex < nonEmptyEntries.length) {
			nonEmptyEntries = Arrays.copyOf(nonEmptyEntries, nonEmptyIndex,
					WhitelistEntry[].class);
		}

		return new Whitelist(WhitelistType.OVERRIDDEN, nonEmptyEntries);
	}

	private static WhitelistEntry parseEntry(String entryString) {
		// Blank pieces, such as those between two adjacent commas, are skipped.
		if (entryString.isEmpty()) {
			return null;
		}

		String[] parts = DominoUtils.getDbNameParts(entryString);

		// An empty array means the entry could not be split. Otherwise index 0 holds the server
		// part and index 1 the database part.
		if (0 == parts.length) {
			return null;
		}

		String serverName = parts[0];

		String databaseName = parts[1];

		ServerPartType serverPartType;

		// An empty server part and the "<currentServer>" alias both mean the current server.
		// namedServer is null exactly in this case.
		if (null == serverName || StringUtil.isEmpty(serverName)
				|| "<currentServer>".equals(serverName)) {
			serverPartType = ServerPartType.CURRENT_SERVER;
			serverName = null;
		} else {
			// Any other literal server value gets stored as-is
			serverPartType = ServerPartType.NAMED;
		}

		// An entry without a database part is dropped, not treated as matching all databases.
		if (null == databaseName || StringUtil.isEmpty(databaseName)) {
			// Server name alone is not valid, it needs to have a database
			// part: the entry is ignored
			return null;
		}

		DatabasePartType databasePartType;

		// Only the exact, case-sensitive "<anyApplication>" matches every database. namedDatabase
		// is null exactly in this case.
		if ("<anyApplication>".equals(databaseName)) {
			databasePartType = DatabasePartType.ANY_APPLICATION;

			databaseName = null;
		} else {
			// Any other literal database value gets stored as-is
			databasePartType = DatabasePartType.NAMED;
		}

		WhitelistEntry entry = new WhitelistEntry(serverPartType, serverName,
				databasePartType, databaseName);

		return entry;
	}

	private static CurrentServerNameVariants findCurrentServerNameVariants(
			FacesContextEx context, Whitelist whitelist) {
		boolean isCurrentServerAliasInWhitelist = false;

		// A default whitelist always compares against the current server, so variants are always
		// built for it.
		if (whitelist.whitelistType != WhitelistType.DEFAULT) {
			for (WhitelistEntry entry : whitelist.overriddenEntryValues) {
				if (entry.serverPartType == ServerPartType.CURRENT_SERVER) {
					isCurrentServerAliasInWhitelist = true;
					break;
				}
			}
		} else {
			isCurrentServerAliasInWhitelist = true;
		}

		// Returning null is safe only because isParamMatchCurrentServer is reached just for
		// default whitelists or current-server entries.
		if (!isCurrentServerAliasInWhitelist) {
			// Whitelist doesn't even specify current server
			return null;
		}

		CurrentServerNameVariants variants = new CurrentServerNameVariants();

		try {
			Database database = DominoUtils.getCurrentDatabase(context);
			if (null == database) {
				// IllegalArgumentException is not caught by the NotesException handler below. It
				// propagates out of getWhitelist, and nothing is cached.
				throw new IllegalArgumentException(
						"Current database not available");
			}

			String currentCanonicalName = database.getServer();

			variants.canonicalName = currentCanonicalName;

			Session session = DominoUtils.getCurrentSession();

			if (null == session) {
				throw new IllegalArgumentException(
						"Current session not available");
			}

			Name serverNameObj = session.createName(currentCanonicalName);

			try {
				String currentCommonName = serverNameObj.getCommon();

				variants.commonName = currentCommonName;

				String currentAbbreviatedName = serverNameObj.getAbbreviated();

				variants.abbreviatedName = currentAbbreviatedName;
			} finally {
				// Recycled in finally so the backend handle is released even if reading a name
				// form throws.
				serverNameObj.recycle();
			}
		} catch (NotesException e) {
			if (DominoLogger.DOCUMENT.isWarnEnabled()) {
				DominoLogger.DOCUMENT
						.warnp(WhitelistUtil.class,
								"findCurrentServerNameVariants",
								e,
								"Problem finding current server name to compare to whitelist "
										+ "(xsp.data.domino.param.databaseName.whitelist). "
										+ "URL parameter databaseName values may be incorrectly rejected.");
			}

			// Set each missing one to empty, in case one succeeded and another
			// did not, so later comparisons don't fail with a NPE.
			if (variants.canonicalName == null) {
				// These empty values are cached with the whitelist. They never match, because
				// callers compare only non-empty server parts.
				variants.canonicalName = "";
			}
			if (variants.commonName == null) {
				variants.commonName = "";
			}
			if (variants.abbreviatedName == null) {
				variants.abbreviatedName = "";
			}
		}

		return variants;
	}

	/**
	 * Returns (server name, database name) parts of URL parameter
	 * databaseName. Returns null if the parameter or its database part is
	 * empty or the parameter is malformed, in which case no filtering is
	 * applied.
	 *
	 * @param urlDatabaseName
	 *            <code>String</code> containing contents of databaseName URL
	 *            parameter
	 * @return <code>String</code> length-2 array using (server name, database
	 *         name) parts of URL parameter databaseName, or null if empty
	 */
	private static String[] parseUrlDbName(String urlDatabaseName) {
		if (StringUtil.isEmpty(urlDatabaseName)) {
			return null;
		}

		String[] urlParamParts = DominoUtils.getDbNameParts(urlDatabaseName);

		if (urlParamParts.length == 0) {
			return null;
		}

		String urlParamServerPart;
		String urlParamDbPart;

		urlParamServerPart = urlParamParts[0];
		urlParamDbPart = urlParamParts[1];

		if (null == urlParamDbPart || urlParamDbPart.isEmpty()) {
			return null;
		}

		// An empty server part is normalized to null in the returned array, which callers treat as
		// the current server.
		if (null != urlParamServerPart && urlParamServerPart.isEmpty()) {
			// URL parameter is located on current server
			urlParamServerPart = null;
			urlParamParts[0] = null;
		}

		return urlParamParts;
	}

	private static boolean isAllowedByWhitelistEntry(
			final FacesContextEx context, WhitelistEntry entry,
			CurrentServerNameVariants currentServerNames,
			String urlParamServerPart, String urlParamDbPart) {
		boolean isServerPartAllowed;
		{
			if (ServerPartType.CURRENT_SERVER == entry.serverPartType) {
				if (urlParamServerPart == null || urlParamServerPart.isEmpty()) {
					// Local server location
					isServerPartAllowed = true;
				} else {
					// Specified server must be the current server
					isServerPartAllowed = isParamMatchCurrentServer(context,
							currentServerNames, urlParamServerPart);
				}
			} else {
				// A named server is compared exactly and case-sensitively. A parameter without a
				// server part never matches a named-server entry.
				isServerPartAllowed = entry.namedServer.equals(urlParamServerPart);
			}
		}

		if (!isServerPartAllowed) {
			return false;
		}

		if (DatabasePartType.ANY_APPLICATION == entry.databasePartType) {
			return true;
		}

		// Exact, case-sensitive comparison. namedDatabase is non-null for NAMED entries.
		if (entry.namedDatabase.equals(urlParamDbPart)) {
			return true;
		}

		return false;
	}

	private static boolean isParamMatchCurrentServer(FacesContextEx context,
			CurrentServerNameVariants variants, String urlParamServerPart) {
		// Null variants here would mean no current-server entry exists, which the calling paths
		// rule out.
		if (null == variants) {
			throw new IllegalArgumentException("Internal error");
		}

		// The server part may name the current server in canonical, common or abbreviated form.
		// Each comparison is exact and case-sensitive.
		if (variants.canonicalName.equals(urlParamServerPart)) {
			return true;
		}

		if (variants.commonName.equals(urlParamServerPart)) {
			return true;
		}

		if (variants.abbreviatedName.equals(urlParamServerPart)) {
			return true;
		}

		return false;
	}

	private static class CurrentServerNameVariants {
		private String canonicalName;

		private String commonName;

		private String abbreviatedName;
	}

	/**
	 * Key under which the parsed whitelist is cached in the application object map.
	 */
	private static final String APP_OBJECT_KEY = "$$domino_data_whitelist";

	private static final String ALIAS_CURRENT_SERVER = "<currentServer>";

	private static final String ALIAS_ANY_APPLICATION = "<anyApplication>";
}
