/*
 * Loads key/value settings into itself from a properties file, which it finds either by searching
 * recursively under the Elasticsearch home directory or as a classpath resource. Subclasses name
 * the file through getConfigFileName. Once loaded, getNextKeyParts lists the distinct dotted
 * segments that follow a given key prefix.
 */
package com.lorretra.river;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.elasticsearch.common.settings.Settings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MatchBoxSettings extends Properties {
	public static final Logger logger = LoggerFactory.getLogger(MatchBoxSettings.class);

    protected abstract String getConfigFileName();

	protected MatchBoxSettings(Settings settings) {
		// A missing or nonexistent home path fails construction. Because RiverStatusModule binds
		// the subclass as an eager singleton, that failure shows up when the injector is created.
		String esHomePath = settings.get("path.home");
		if (esHomePath == null) {
			throw new IllegalStateException("Could not load MatchBoxSettings; ElasticSearch home path not found.");
		}
		File folder = new File(esHomePath);
		if (!folder.exists()) {
			throw new IllegalStateException("Could not load MatchBoxSettings; ElasticSearch home path " +
					esHomePath + " does not exist.");
		}

		List<File> propertiesFiles = new ArrayList<>();
		findPropertiesFile(propertiesFiles, folder);
		if (propertiesFiles.isEmpty()) {
			throw new IllegalStateException("Could not load MatchBoxSettings; Settings file " + getConfigFileName() +
					" was not found.");
		}

		// The first match wins. findPropertiesFile adds a folder's own files before descending, so
		// a file directly under the home path comes before any in subfolders. The order among
		// siblings follows listFiles, which is unspecified.
		File file = propertiesFiles.get(0);
		if (propertiesFiles.size() > 1) {
			logger.warn("Multiple lorreTra properties files found:");
			for (File propertiesFile : propertiesFiles) {
				logger.warn("Properties file: " + propertiesFile.getPath());
			}
			logger.warn("Using lorreTra properties file " + file.getPath());
		} else {
			logger.info("Using lorreTra properties file " + file.getPath());
		}

		try (InputStream inputStream = new FileInputStream(file)) {
			load(inputStream);
		} catch (IOException e) {
			logger.warn("Could not find settings file {}. No matchbox settings loaded.", getConfigFileName());
		}
	}

	public MatchBoxSettings(String resource) throws IOException {
		// Class.getResourceAsStream resolves the path relative to this class's package unless it
		// starts with a slash.
		try (InputStream inputStream = MatchBoxSettings.class.getResourceAsStream(resource)) {
			load(inputStream);
		}
	}

	/**
	 * Example: prefix a.b has 2 parts, and keys a.b.x.1, a.b.y and a.b yield [x, y]. Repeated
	 * segments collapse in the set, and the result is sorted.
	 */
	public List<String> getNextKeyParts(String keyPrefix) {
		int nrOfParts = keyPrefix.split("\\.").length;
		Set<String> entries = new HashSet<String>();

		for (Object o : this.keySet()) {
			String key = (String)o;
			if (key.startsWith(keyPrefix + ".")) {
				String[] split = key.split("\\.");
				// Keys without a part after the prefix have nothing to add
				if (split.length > nrOfParts) {
					entries.add(split[nrOfParts]);
				}
			}
		}

        List<String> list = new ArrayList<String>(entries);
        Collections.sort(list);
		return list;
	}

	private void findPropertiesFile(List<File> propertiesFiles, File folder) {
		if (!folder.exists()) {
			return;
		}
		if (!folder.isDirectory()) {
			return;
		}
		File[] files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Only the candidate's name is lowercased, so getConfigFileName must return a
				// lowercase name for any file to match.
				String name = pathname.getName().toLowerCase();
				return pathname.isDirectory() || name.equals(getConfigFileName());
			}
		});
		// A folder that cannot be listed gives null and is skipped.
		if (files == null) {
			return;
		}
		List<File> folders = new ArrayList<>();
		for (File childFile : files) {
			if (childFile.isDirectory()) {
				folders.add(childFile);
			} else {
				propertiesFiles.add(childFile);
			}
		}

		for (File childFolder : folders) {
			findPropertiesFile(propertiesFiles, childFolder);
		}
	}
}
