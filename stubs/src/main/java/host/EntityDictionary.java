package host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stands in for the platform's data dictionary: reads the program's entity dictionary
 * (entities.properties) that maps each entity name to its table and key columns, written as
 * "Entity = TABLE; KEY1, KEY2".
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

		Entity(String name, String table, List<String> keys) {
			this.name = name;
			this.table = table;
			this.keys = keys;
		}
	}

	public static Entity get(String name) {
		String entry = load().getProperty(name);
		if (entry == null) {
			throw new IllegalArgumentException("Entidade não registrada no dicionário: " + name);
		}
		String[] parts = entry.split(";", -1);
		List<String> keys = new ArrayList<String>();
		for (String key : parts[1].split(",")) {
			keys.add(key.trim());
		}
		return new Entity(name, parts[0].trim(), keys);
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
