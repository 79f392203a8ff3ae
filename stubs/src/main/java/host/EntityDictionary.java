package host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stands in for the platform's data dictionary: reads the program's entity dictionary
 * (entities.properties). "Entity = TABLE; KEY1, KEY2" maps an entity name to its table and key
 * columns; "Entity.Relation = OtherEntity; COLUMN, ..." names the row of another entity that a
 * row's columns point at; "Entity.vo", "Entity.listeners", "Entity.interceptors",
 * "Entity.persistence" and "Entity.calculated" name the value object class, the CRUD listeners,
 * metadata interceptors and persistence listeners registered on it, and its calculated fields
 * (FIELD: Class.method, ...); "Entity.SCREEN.listeners" names the listeners of one screen on the
 * entity.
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

		/** The entry's property under "name.suffix", or null. */
		public String option(String suffix) {
			return load().getProperty(name + "." + suffix);
		}

		/** The comma-separated items of an option; empty when it is absent. */
		public List<String> list(String suffix) {
			return split(option(suffix), ",");
		}
	}

	public static Entity get(String name) {
		String entry = load().getProperty(name);
		if (entry == null) {
			throw new IllegalArgumentException("Entidade não registrada no dicionário: " + name);
		}
		String[] parts = entry.split(";", -1);
		return new Entity(name, parts[0].trim(), split(parts[1], ","));
	}

	static List<String> split(String text, String separator) {
		List<String> items = new ArrayList<String>();
		if (text != null) {
			for (String item : text.split(separator)) {
				if (!item.trim().isEmpty()) {
					items.add(item.trim());
				}
			}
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

	/** The entity of that name, or null when the dictionary has none. */
	public static Entity find(String name) {
		return contains(name) ? get(name) : null;
	}

	/** The entry's property "entityName.suffix", or null (also for an entity the dictionary lacks). */
	public static String option(String entityName, String suffix) {
		return load().getProperty(entityName + "." + suffix);
	}

	/** The entry's property "entityName.suffix" with the suffix in any case (a field name as value objects hold it), or null. */
	public static String optionIgnoringCase(String entityName, String suffix) {
		for (String key : load().stringPropertyNames()) {
			if (key.equalsIgnoreCase(entityName + "." + suffix) && key.startsWith(entityName + ".")) {
				return load().getProperty(key);
			}
		}
		return null;
	}

	/** True when the dictionary maps the entity name to a table. */
	public static boolean contains(String name) {
		return name != null && load().getProperty(name) != null;
	}
}
