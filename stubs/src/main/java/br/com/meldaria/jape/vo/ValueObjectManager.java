package br.com.meldaria.jape.vo;

/**
 * Stands in for the data layer's manager of value objects: copies one row's fields into another
 * value object, and gives a typed value object over an empty row that belongs to no entity, for
 * data the code assembles itself.
 */
public final class ValueObjectManager {

	private static final ValueObjectManager SINGLETON = new ValueObjectManager();

	private ValueObjectManager() {
	}

	public static ValueObjectManager getSingleton() {
		return SINGLETON;
	}

	/** Every field of the source, set on the target (typed views included). */
	public void copyValueObject(DynamicVO origem, DynamicVO destino) {
		DynamicVOImpl.of(destino).getProperties().putAll(DynamicVOImpl.of(origem).getProperties());
	}

	/** An empty value object seen through the interface (getters and setters of its fields). */
	public Object getValueObjectProxy(Class<?> type) {
		return new DynamicVOImpl(type.getSimpleName()).wrapInterface(type);
	}

	/** A copy of each value object (its fields and key), in the same order. */
	public java.util.Collection<DynamicVO> cloneValueObjectCollection(java.util.Collection<?> vos) {
		java.util.Collection<DynamicVO> clones = new java.util.ArrayList<DynamicVO>();
		for (Object vo : vos) {
			clones.add(((DynamicVO) vo).buildClone());
		}
		return clones;
	}

	/**
	 * Sets on the value object the element's children that are fields of the DAO's entity (its
	 * table's columns), typed by the column: a number, a date (dd/MM/yyyy [HH:mm[:ss]]) or a text;
	 * an empty child sets null. Children of other names are left out.
	 */
	public void updateValueObject(DynamicVO vo, org.jdom.Element elem, br.com.meldaria.jape.dao.EntityDAO dao) throws Exception {
		java.util.Map<String, Object> columns = dao.getSQLProvider().getAllFieldsByName();
		for (Object child : elem.getChildren()) {
			org.jdom.Element field = (org.jdom.Element) child;
			String name = field.getName().toUpperCase();
			if (!(columns.get(name) instanceof Integer)) {
				continue;
			}
			Integer type = (Integer) columns.get(name);
			String text = field.getTextTrim();
			if (text.isEmpty()) {
				vo.setProperty(name, null);
			} else if (type == java.sql.Types.DATE || type == java.sql.Types.TIMESTAMP) {
				vo.setProperty(name, com.meldaria.util.XMLUtils.getContentAsTimeStamp(field));
			} else if (type == java.sql.Types.NUMERIC || type == java.sql.Types.DECIMAL || type == java.sql.Types.INTEGER
					|| type == java.sql.Types.BIGINT || type == java.sql.Types.SMALLINT) {
				vo.setProperty(name, new java.math.BigDecimal(text));
			} else {
				vo.setProperty(name, text);
			}
		}
	}

	/** The fields of the comma-separated list, set on the target. */
	public void copyValueObject(DynamicVO origem, DynamicVO destino, String campos) {
		java.util.Map<String, Object> valores = DynamicVOImpl.of(origem).getProperties();
		for (String campo : campos.split(",")) {
			if (!campo.trim().isEmpty()) {
				destino.setProperty(campo.trim(), valores.get(campo.trim()));
			}
		}
	}

	/**
	 * An element of that name with an element per field (numbers plain, dates dd/MM/yyyy, with the
	 * time when there is one); with comNulos, a field without value as an empty element, else left
	 * out; only the listed fields when a list is given.
	 */
	public org.jdom.Element buildElementFromValueObject(DynamicVO vo, boolean comNulos, String nome, java.util.Collection<String> campos) {
		org.jdom.Element elem = new org.jdom.Element(nome);
		for (java.util.Map.Entry<String, Object> campo : DynamicVOImpl.of(vo).getProperties().entrySet()) {
			Object valor = campo.getValue();
			if ((campos != null && !campos.contains(campo.getKey())) || (valor == null && !comNulos) || !campo.getKey().matches("[A-Z0-9_]+")) {
				continue;
			}
			String texto = valor == null ? "" : valor instanceof java.math.BigDecimal ? ((java.math.BigDecimal) valor).toPlainString()
					: valor instanceof java.util.Date ? new java.text.SimpleDateFormat(com.meldaria.util.TimeUtils.clearTime(new java.sql.Timestamp(((java.util.Date) valor).getTime()))
							.getTime() == ((java.util.Date) valor).getTime() ? "dd/MM/yyyy" : "dd/MM/yyyy HH:mm:ss").format((java.util.Date) valor) : valor.toString();
			elem.addContent(new org.jdom.Element(campo.getKey()).setText(texto));
		}
		return elem;
	}
}
