package host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stands in for the platform's data dictionary: reads the program's entity dictionary
 * (entities.properties) that maps each entity name to its table, its key columns and the listeners
 * registered on it, written as "Entity = TABLE; KEY1, KEY2; listener classes".
 */
public final class EntityDictionary {

	public static final String RESOURCE = "br/com/meldaria/mgefin/model/entities.properties";

	private static Properties entries;

	private EntityDictionary() {
	}

	/** One entity of the dictionary. */
	public static final class Entity {
		public final String name;
		public final String table;
		public final List<String> keys;
		public final List<String> listeners;

		Entity(String name, String table, List<String> keys, List<String> listeners) {
			this.name = name;
			this.table = table;
			this.keys = keys;
			this.listeners = listeners;
		}
	}

	public static Entity get(String name) {
		String entry = load().getProperty(name);
		if (entry == null) {
			throw new IllegalArgumentException("Entidade não registrada no dicionário: " + name);
		}
		String[] parts = entry.split(";", -1);
		return new Entity(name, parts[0].trim(), list(parts, 1), list(parts, 2));
	}

	private static List<String> list(String[] parts, int index) {
		if (parts.length <= index || parts[index].trim().isEmpty()) {
			return Collections.emptyList();
		}
		List<String> items = new ArrayList<String>();
		for (String item : Arrays.asList(parts[index].split(","))) {
			items.add(item.trim());
		}
		return items;
	}

	private static synchronized Properties load() {
		if (entries == null) {
			Properties props = new Properties();
			try (InputStream in = EntityDictionary.class.getClassLoader().getResourceAsStream(RESOURCE)) {
				if (in == null) {
					throw new IllegalStateException("Recurso não encontrado: " + RESOURCE);
				}
				props.load(in);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			entries = props;
		}
		return entries;
	}
}
