/*
 * Authenticates Subversion access from a plain-text list of name and secret pairs, read once when
 * create is called. A lookup by name takes the first matching entry. It asks the optional
 * CertificateSource for a certificate file and password under that same name. It then packs them
 * into a BasicAuthenticationManager holding password, SSH, user-name and SSL credentials. The
 * passphrase is fixed at construction and returned for every repository.
 */
package org.tmatesoft.translator.auth;

import org.tmatesoft.translator.util.FileUtils;
import com.bridge.core.lib.model.RepoLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.translator.util.TranslatorException;

public class FileListAuthenticationSource implements AuthenticationSource {

	@NotNull
	public static FileListAuthenticationSource create(@NotNull File settingsFile, @Nullable String passphrase, @Nullable CertificateSource certConfig) throws TranslatorException {
		// Entries are read eagerly here, so later edits to the settings file are not seen. A
		// missing file yields an empty list, after which every lookup returns null.
		return new FileListAuthenticationSource(readEntries(settingsFile), passphrase, certConfig);
	}

	@NotNull
	private final List entries;
	@Nullable
	private final String passphrase;
	@Nullable
	private final CertificateSource certificateConfig;

	public FileListAuthenticationSource(@NotNull List entries, @Nullable String passphrase, @Nullable CertificateSource certConfig) {
		this.entries = entries;
		this.passphrase = passphrase;
		this.certificateConfig = certConfig;
	}

	@Nullable
	@Override
	public ISVNAuthenticationManager getAuthenticationManager(@Nullable String name) {
		if (name == null) {
			return null;
		}

		final String authValue = findValue(name);
		// An unlisted name also lands here, so callers cannot tell it apart from a listed name
		// that had no value.
		if (authValue == null) {
			return null;
		}

		// The user name also serves as the certificate scope.
		final File certificateFile = getCertificateFile(name);
		final String certificatePassword = getCertificatePassword(name);
		return buildAuthenticationManager(name, authValue, certificateFile, certificatePassword);
	}

	@Nullable
	@Override
	public String getPassphrase(@NotNull RepoLocation repository) {
		return passphrase;
	}

	@Nullable
	private String findValue(@NotNull String name) {
		// Names are matched exactly, and when a name is listed twice the first entry wins.
		for (AuthEntry entry : (List<AuthEntry>) entries) {
			if (entry.name.equals(name)) {
				return entry.value;
			}
		}

		return null;
	}

	@Nullable
	private File getCertificateFile(@NotNull String name) {
		if (certificateConfig == null) {
			return null;
		}

		return certificateConfig.getFile(name);
	}

	@Nullable
	private String getCertificatePassword(@NotNull String name) {
		if (certificateConfig == null) {
			return null;
		}

		return certificateConfig.getPassword(name);
	}

	@NotNull
	private static List readEntries(@NotNull File settingsFile) throws TranslatorException {
		FileReader reader = null;
		BufferedReader bufferedReader = null;
		try {
			try {
				final List result = new ArrayList();
				reader = new FileReader(settingsFile);
				bufferedReader = new BufferedReader(reader);
				while (true) {
					String line = bufferedReader.readLine();
					if (line == null) {
						break;
					}

					// Trimming first skips blank and whitespace-only lines and keeps leading
					// spaces out of the name. Inner spaces survive, so "alice  secret" gives the
					// value " secret".
					line = line.trim();
					if (line.length() == 0) {
						continue;
					}

					// Splits at the first space only, so "alice my secret" gives name "alice" and
					// value "my secret". A line with no space gets a null value, and that name
					// then yields no manager.
					final String[] strings = line.split(" ", 2);

					// Splitting a non-empty line always returns at least one element, so the name
					// is never null and entry.name.equals in findValue never meets a null.
					final String name = strings.length < 1 ? null : strings[0];
					final String value = strings.length < 2 ? null : strings[1];

					result.add(new AuthEntry(name, value));
				}
				return result;
			} catch (FileNotFoundException e) {
				return new ArrayList();
			} catch (IOException e) {
				throw TranslatorException.wrap(e);
			}
		} finally {
			// Runs on every path, including the early return for a missing file, where both
			// readers may still be null.
			FileUtils.closeQuietly(bufferedReader);
			FileUtils.closeQuietly(reader);
		}
	}

	@NotNull
	private BasicAuthenticationManager buildAuthenticationManager(@NotNull String name,
			@NotNull String authValue,
			@Nullable File certificateFile,
			@Nullable String certificatePassword) {
		// One value is offered as both password and SSH credential, so whichever kind is requested
		// has an answer. The SSL entry may carry a null file or password when no certificate is
		// configured.
		final SVNAuthentication passwordAuth = new SVNPasswordAuthentication(name, authValue, false, null, false);
		final SVNAuthentication sshAuth = new SVNSSHAuthentication(name, authValue, -1, false, null, false);
		final SVNAuthentication userNameAuth = new SVNUserNameAuthentication(name, false, null, false);
		final SVNAuthentication sslAuth = new SVNSSLAuthentication(certificateFile, certificatePassword, false, null, false);

		// A new manager is built on each lookup, carrying all four credentials for this one name.
		return new BasicAuthenticationManager(new SVNAuthentication[]{
			passwordAuth, sshAuth, userNameAuth, sslAuth
		});
	}

}
