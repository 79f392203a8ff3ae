package host;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.dataunit.listener.IDataUnitCrudListener;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.interceptor.FieldMetadataInterceptor;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.DatasetCRUDListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * The host's part: the platform's CRUD service (launcher command crud). Each operation runs in one
 * transaction (joined when the caller already began one) as the user of the setting mge.user, and
 * calls around it the listeners that the entity dictionary registers on the entity
 * ("ENTITY.listeners") or, for ENTITY@SCREEN, on that screen of it ("ENTITY.SCREEN.listeners"),
 * each by its kind (CRUD service, data unit or dataset listener); a listener's exception rolls back.
 *
 * find [WHERE]: beforeFind, the finder's rows (or the first non-null answer of loadCustomData), the
 * entity's calculated fields ("ENTITY.calculated = FIELD: Class.method, ..."; each method gets the
 * row's fields as "col_COLUMN" and a "rowCache" map), afterResult; answers the records.
 * insert|update RECORD: a record &lt;record&gt;&lt;COLUMN&gt;value&lt;/COLUMN&gt;...&lt;/record&gt;, typed by
 * the table's columns (numbers plain, dates dd/MM/yyyy [HH:mm[:ss]], an empty element for null);
 * beforeInsert, or the row found by the record's key and beforeUpdate; the write (afterInsert
 * after an insert, afterUpdate after an update); answers the record written, as those listeners
 * left it.
 * remove KEY...: the row of that key, the listeners' beforeDelete, its deletion; answers the record
 * removed.
 * metadata: the entity's fields and their options from the data dictionary (dd.Campo, dd.Opcao),
 * each field through the metadata interceptors of "ENTITY.interceptors", the data set through the
 * listeners' interceptMetadata; answers the fields with their attributes (visivel, ...: the
 * dictionary's dd.Propriedade rows, each both an attribute of the field element and an attribute
 * child element) and options.
 * load KEY...: the row of that key, its calculated fields, the listeners' beforeLoadRecord; answers
 * the record.
 * The call has a current ServiceContext; the client events its listeners raise follow the answer
 * as &lt;clientEvent name="..."&gt;. The session properties that a screen would set come from the
 * settings mge.session.NAME.
 */
public final class CrudService {

	private CrudService() {
	}

	/**
	 * The launcher's command: crud ENTITY[@SCREEN] find [WHERE...] | insert|update [FILE] | metadata | load|remove KEY...;
	 * the record is read from the file, or from standard input.
	 */
	static Element command(String[] args) throws Throwable {
		String operation = args[2];
		if (operation.equals("insert") || operation.equals("update")) {
			return crud(args[1], operation, Launcher.read(args.length > 3 ? args[3] : null));
		}
		StringBuilder where = new StringBuilder();
		for (int i = 3; i < args.length; i++) {
			where.append(where.length() == 0 ? "" : " ").append(args[i]);
		}
		return crud(args[1], operation, where.toString());
	}

	/** find [WHERE], metadata or load KEY... (the key's values apart by blanks) on the entity (ENTITY or ENTITY@SCREEN). */
	public static Element crud(String target, String operation, String where) throws Throwable {
		return run(target, operation, where, null);
	}

	/** insert or update of the record on the entity (ENTITY or ENTITY@SCREEN). */
	public static Element crud(String target, String operation, Element record) throws Throwable {
		return run(target, operation, null, record);
	}

	private static Element run(String target, String operation, String where, Element record) throws Throwable {
		int at = target.indexOf('@');
		EntityDictionary.Entity entity = EntityDictionary.get(at < 0 ? target : target.substring(0, at));
		boolean outermost = Database.begin();
		boolean ok = false;
		try {
			if (outermost) {
				sessionSettings();
			}
			// The listeners are built inside the transaction: their constructors may read the session.
			List<Object> listeners = instances(entity.list(at < 0 ? "listeners" : target.substring(at + 1) + ".listeners"));
			ServiceContext contexto = new ServiceContext(null, System.getProperty("mge.user", "SUP"));
			contexto.makeCurrent();
			Element result;
			switch (operation) {
			case "find":
				result = find(entity, listeners, where);
				break;
			case "insert":
				result = insert(entity, listeners, record);
				break;
			case "update":
				result = update(entity, listeners, record);
				break;
			case "metadata":
				result = metadata(entity, listeners);
				break;
			case "load":
				result = load(entity, listeners, where);
				break;
			case "remove":
				result = remove(entity, listeners, where);
				break;
			default:
				throw new IllegalArgumentException("Operação desconhecida: " + operation);
			}
			if (!contexto.getClientEvents().getChildren().isEmpty()) {
				result.addContent(contexto.getClientEvents().removeContent());
			}
			ok = true;
			return result;
		} finally {
			if (outermost) {
				Database.end(ok);
			}
		}
	}

	private static Element find(EntityDictionary.Entity entity, List<Object> listeners, String where) throws Exception {
		FinderWrapper finder = new FinderWrapper(entity.name, where);
		for (Object listener : listeners) {
			if (listener instanceof CRUDServiceListenerAdapter) {
				((CRUDServiceListenerAdapter) listener).beforeFind(finder);
			} else if (listener instanceof IDataUnitCrudListener) {
				((IDataUnitCrudListener) listener).beforeFind(finder);
			}
		}
		Collection rows = null;
		for (Object listener : listeners) {
			if (rows == null && listener instanceof CRUDServiceListenerAdapter) {
				rows = ((CRUDServiceListenerAdapter) listener).loadCustomData(finder);
			}
		}
		if (rows == null) {
			rows = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		}
		calculate(rows);
		for (Object listener : listeners) {
			if (listener instanceof CRUDServiceListenerAdapter) {
				((CRUDServiceListenerAdapter) listener).afterResult(rows);
			} else if (listener instanceof IDataUnitCrudListener) {
				((IDataUnitCrudListener) listener).afterResult(rows);
			}
		}
		Element records = new Element("records");
		for (Object row : rows) {
			records.addContent(record((DynamicVOImpl) row));
		}
		return records;
	}

	/** Sets on each row the entity's calculated fields, computed from the row's fields. */
	private static void calculate(Collection rows) throws Exception {
		for (Object row : rows) {
			EntityFacade.calculate((DynamicVOImpl) row);
		}
	}

	private static Element insert(EntityDictionary.Entity entity, List<Object> listeners, Element record) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) dwf.getDefaultValueObjectInstance(entity.name);
		for (Map.Entry<String, Object> field : values(entity, record).entrySet()) {
			vo.setProperty(field.getKey(), field.getValue());
		}
		for (Object listener : listeners) {
			if (listener instanceof CRUDServiceListenerAdapter) {
				((CRUDServiceListenerAdapter) listener).beforeInsert(vo);
			} else if (listener instanceof IDataUnitCrudListener) {
				((IDataUnitCrudListener) listener).beforeInsert(vo);
			}
		}
		DynamicVO written = (DynamicVO) dwf.createEntity(entity.name, (EntityVO) vo).getValueObject();
		for (Object listener : listeners) {
			if (listener instanceof CRUDServiceListenerAdapter) {
				((CRUDServiceListenerAdapter) listener).afterInsert(written);
			}
		}
		return record((DynamicVOImpl) written);
	}

	private static Element update(EntityDictionary.Entity entity, List<Object> listeners, Element record) throws Exception {
		Map<String, Object> values = values(entity, record);
		Object[] key = new Object[entity.keys.size()];
		for (int i = 0; i < key.length; i++) {
			key[i] = values.get(entity.keys.get(i));
			if (key[i] == null) {
				throw new IllegalArgumentException("Chave não informada no registro: " + entity.keys.get(i));
			}
		}
		PersistentLocalEntity row = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(entity.name, key);
		DynamicVO vo = (DynamicVO) row.getValueObject();
		for (Map.Entry<String, Object> field : values.entrySet()) {
			vo.setProperty(field.getKey(), field.getValue());
		}
		for (Object listener : listeners) {
			if (listener instanceof CRUDServiceListenerAdapter) {
				((CRUDServiceListenerAdapter) listener).beforeUpdate(vo);
			} else if (listener instanceof IDataUnitCrudListener) {
				((IDataUnitCrudListener) listener).beforeUpdate(vo);
			} else if (listener instanceof DatasetCRUDListenerAdapter) {
				((DatasetCRUDListenerAdapter) listener).beforeUpdate(vo);
			}
		}
		row.setValueObject((EntityVO) vo);
		DynamicVOImpl updated = (DynamicVOImpl) row.getValueObject();
		for (Object listener : listeners) {
			if (listener instanceof CRUDServiceListenerAdapter) {
				((CRUDServiceListenerAdapter) listener).afterUpdate(updated);
			}
		}
		return record(updated);
	}

	/** The record's fields, typed by the columns of the entity's table. */
	private static Map<String, Object> values(EntityDictionary.Entity entity, Element record) throws Exception {
		if (record == null) {
			throw new IllegalArgumentException("Registro não informado.");
		}
		Map<String, Integer> types = new HashMap<String, Integer>();
		try (Statement st = Database.connection().createStatement();
				ResultSet rs = st.executeQuery("SELECT * FROM " + entity.table + " WHERE 1 = 0")) {
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				types.put(meta.getColumnName(i), meta.getColumnType(i));
			}
		}
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Object child : record.getChildren()) {
			String name = ((Element) child).getName().toUpperCase();
			Integer type = types.get(name);
			if (type == null) {
				throw new IllegalArgumentException("Campo inexistente em " + entity.table + ": " + name);
			}
			String text = ((Element) child).getTextTrim();
			if (text.isEmpty()) {
				values.put(name, null);
			} else if (type == Types.DATE || type == Types.TIMESTAMP) {
				values.put(name, XMLUtils.getContentChildAsTimeStamp(record, ((Element) child).getName()));
			} else if (type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER || type == Types.BIGINT
					|| type == Types.SMALLINT || type == Types.TINYINT || type == Types.DOUBLE) {
				try {
					values.put(name, new BigDecimal(text));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Valor numérico inválido em " + name + ": " + text);
				}
			} else {
				values.put(name, text);
			}
		}
		return values;
	}

	private static Element metadata(EntityDictionary.Entity entity, List<Object> listeners) throws Exception {
		EntityFacade core = EntityFacadeFactory.getCoreFacade();
		DataSetEntity dataSetEntity = new DataSetEntity(entity.name);
		for (Object row : core.findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.NOMETABELA = ? ORDER BY this.NUMERO", entity.table))) {
			CampoVO campo = (CampoVO) row;
			FieldMetadata field = new FieldMetadata(campo.getNumero(), campo.asString("NOME"));
			for (DynamicVO propriedade : core.findByDynamicFinderAsVO(new FinderWrapper("dd.Propriedade", "this.NUCAMPO = ? ORDER BY this.NOME", campo.getNumero()))) {
				field.setAttribute(propriedade.asString("NOME"), propriedade.asString("VALOR"));
			}
			for (DynamicVO opcao : core.findByDynamicFinderAsVO(new FinderWrapper("dd.Opcao", "this.NUCAMPO = ? ORDER BY this.VALOR", campo.getNumero()))) {
				field.addOption(opcao.asString("VALOR"), opcao.asString("OPCAO"));
			}
			dataSetEntity.addField(field);
		}
		List<Object> interceptors = instances(entity.list("interceptors"));
		for (FieldMetadata field : dataSetEntity.getFields()) {
			for (Object interceptor : interceptors) {
				((FieldMetadataInterceptor) interceptor).interceptMetadata(field);
			}
		}
		DataSet dataSet = new DataSet();
		dataSet.addEntity(dataSetEntity);
		Element root = new Element("metadata");
		for (Object listener : listeners) {
			if (listener instanceof CRUDServiceListenerAdapter) {
				dataSet = ((CRUDServiceListenerAdapter) listener).interceptMetadata(dataSet, root);
			}
		}
		for (DataSetEntity described : dataSet.getEntities().values()) {
			Element entityElem = new Element("entity").setAttribute("name", described.getName());
			for (FieldMetadata field : described.getFields()) {
				Element fieldElem = new Element("field").setAttribute("name", field.getName());
				for (AtributoCampo attribute : field.getAttributes().values()) {
					fieldElem.setAttribute(attribute.getNome(), attribute.getValor());
				}
				for (Map.Entry<String, String> option : field.getOptions().entrySet()) {
					fieldElem.addContent(new Element("option").setAttribute("value", option.getKey()).setText(option.getValue()));
				}
				for (AtributoCampo atributo : field.getAttributes().values()) {
					fieldElem.addContent(new Element("attribute").setAttribute("name", atributo.getNome()).setText(atributo.getValor()));
				}
				entityElem.addContent(fieldElem);
			}
			root.addContent(entityElem);
		}
		return root;
	}

	/**
	 * The row as a record: a child per field that has a value; the data layer's own fields, whose
	 * names are no XML names (as _$entityVersionOnSession_), are left out.
	 */
	private static Element record(DynamicVOImpl row) {
		Element record = new Element("record");
		for (Map.Entry<String, Object> field : row.getProperties().entrySet()) {
			if (field.getValue() != null && org.jdom.Verifier.checkElementName(field.getKey()) == null) {
				// A long text (CLOB, read as char[]) prints as its text.
				Object value = field.getValue() instanceof char[] ? new String((char[]) field.getValue()) : field.getValue();
				XMLUtils.addContentElement(record, field.getKey(), value);
			}
		}
		return record;
	}

	private static List<Object> instances(List<String> classNames) throws Exception {
		List<Object> instances = new ArrayList<Object>();
		for (String className : classNames) {
			instances.add(Class.forName(className).getDeclaredConstructor().newInstance());
		}
		return instances;
	}

	private static Element load(EntityDictionary.Entity entity, List<Object> listeners, String keys) throws Exception {
		Object[] key = keys == null ? new Object[0] : keys.trim().split("\\s+");
		DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entity.name, key);
		List<DynamicVO> rows = new ArrayList<DynamicVO>();
		rows.add(vo);
		calculate(rows);
		for (Object listener : listeners) {
			if (listener instanceof CRUDServiceListenerAdapter) {
				((CRUDServiceListenerAdapter) listener).beforeLoadRecord(vo);
			}
		}
		return record((DynamicVOImpl) vo);
	}

	/**
	 * The session properties that a screen would set, from the settings mge.session.NAME (the
	 * property NAME, its value the text given).
	 */
	private static void sessionSettings() {
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("mge.session.")) {
				JapeSession.putProperty(name.substring("mge.session.".length()), System.getProperty(name));
			}
		}
	}

	private static Element remove(EntityDictionary.Entity entity, List<Object> listeners, String keys) throws Exception {
		Object[] key = keys == null ? new Object[0] : keys.trim().split("\\s+");
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO(entity.name, key);
		for (Object listener : listeners) {
			if (listener instanceof CRUDServiceListenerAdapter) {
				((CRUDServiceListenerAdapter) listener).beforeDelete(vo);
			}
		}
		dwf.remove((DynamicVOImpl) vo);
		return record((DynamicVOImpl) vo);
	}
}
