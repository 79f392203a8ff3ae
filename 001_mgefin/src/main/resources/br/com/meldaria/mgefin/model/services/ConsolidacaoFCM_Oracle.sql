CREATE ALIAS ${nome_procedure} AS $$
void consolidar(java.sql.Connection conn) throws java.sql.SQLException {
    // Consolidation of the matrix cash flow: the table's rows are replaced by the query's, whose
    // reference date (P_HOJE) goes back the days given below.
    String hoje = "DATE '" + java.time.LocalDate.now().minusDays(${dias_retroagir}) + "'";
    String consulta = """
${query_consolidacao}
""".replace("P_HOJE", hoje);
    try (java.sql.Statement st = conn.createStatement()) {
        st.executeUpdate("DELETE FROM ${nome_tabela}");
        st.executeUpdate("INSERT INTO ${nome_tabela} (${campos}) " + consulta);
    }
}
$$
