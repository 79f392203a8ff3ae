// Stands in for the data layer's description of one entity field: its SQL expression.
package br.com.meldaria.jape.dao;

public class EntityPropertyDescriptor {
	private final Field field;

	public EntityPropertyDescriptor(String expression) {
		this.field = new Field(expression);
	}

	public Field getField() {
		return field;
	}

	/** The field's definition. */
	public static class Field {
		private final String expression;

		Field(String expression) {
			this.expression = expression;
		}

		public String getExpression() {
			return expression;
		}
	}
}
