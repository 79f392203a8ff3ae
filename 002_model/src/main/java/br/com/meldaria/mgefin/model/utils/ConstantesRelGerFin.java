/*
 * Defines shared constants for financial reports and fixes the column layouts of several in-memory
 * datasets. A static initializer runs once when the class loads. It fills five lists of FieldMD
 * entries, each pairing a column name with one of the four TYPE_ codes, and a sixth list of plain
 * column-name strings. Four parallel arrays, indexed together, map each special-category key to
 * the SQL value expression and extra WHERE condition used for it. FieldMD instances compare equal
 * by column name alone, and list lookups such as contains, indexOf or remove on these collections
 * depend on that.
 */
package br.com.meldaria.mgefin.model.utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * All members are static; every field is final and assigned once, either inline or in the static
 * block below.
 */
public class ConstantesRelGerFin
{
    /**
     * Type codes passed as the second FieldMD constructor argument; they are plain ints, so
     * nothing checks that a FieldMD type lies in the range 0 to 3.
     */
    public static final int TYPE_STRING = 0;
    public static final int TYPE_BIGDECIMAL = 1;
    public static final int TYPE_TIMESTAMP = 2;
    public static final int TYPE_INTEGER = 3;

    /**
     * Column layouts filled in the static block in the order written there. final fixes only the
     * reference, so the lists and the FieldMD objects in them are shared by every user of this
     * class. With the raw Collection type, elements come back as Object and need a cast to
     * FieldMD.
     */
    public static final Collection fieldsDataSetVirtual;
    public static final Collection fieldsDSVRateio;
    public static final Collection fieldsDSVCab;
    public static final Collection fieldsDSVSaldo;
    public static final Collection fieldsDSVFluxoCaixa;

    /**
     * Report identifier strings; each monthly variant differs from its non-monthly counterpart
     * only by the MENSAL suffix.
     */
    public static final String REL_ANALITICO_NATUREZA = "FILRESANANAT";
    public static final String REL_ANALITICO_CENTRO_RESULTADO = "FILRESANACCUS";
    public static final String REL_ANALITICO_PROJETO = "FILRESANAPRJ";
    public static final String REL_SINTETICO_NATUREZA = "FILRESSINNAT";
    public static final String REL_SINTETICO_CENTRO_RESULTADO = "FILRESSINCCUS";
    public static final String REL_SINTETICO_PROJETO = "FILRESSINPRJ";
    public static final String REL_FECHAMENTO_DIARIO = "FILRESFECHDIA";
    public static final String REL_SINTETICO_NATUREZA_MENSAL = "FILRESSINNATMENSAL";
    public static final String REL_SINTETICO_CENTRO_RESULTADO_MENSAL = "FILRESSINCCUSMENSAL";
    public static final String REL_SINTETICO_PROJETO_MENSAL = "FILRESSINPRJMENSAL";

    /**
     * The two category type strings; NATUREZAS_ESPECIAIS_TIPOS lists them in this order, with
     * receita at index 0 and despesa at index 1.
     */
    public static final String TIPO_NATESP_RECEITA = "NATREC";
    public static final String TIPO_NATESP_DESPESA = "NATDESP";

    /**
     * VLRJURO through VLRISS and CARTAODESC also appear under the same names as BIGDECIMAL columns
     * in fieldsDataSetVirtual.
     */
    public static final String VALOR_NATESP_JURO = "VLRJURO";
    public static final String VALOR_NATESP_MULTA = "VLRMULTA";
    public static final String VALOR_NATESP_DESC = "VLRDESC";
    public static final String VALOR_NATESP_DESPCART = "DESPCART";
    public static final String VALOR_NATESP_VARCAMBIAL = "VLRVARCAMBIAL";
    public static final String VALOR_NATESP_INSS = "VLRINSS";
    public static final String VALOR_NATESP_IRF = "VLRIRF";
    public static final String VALOR_NATESP_ISS = "VLRISS";
    public static final String VALOR_NATESP_VENDOR = "VENDOR";
    public static final String VALOR_NATESP_CARTAODESC = "CARTAODESC";

	/**
	 * Alias-qualified column name. It is the last entry of both NATUREZAS_ESPECIAIS_CAMPOS and
	 * NATUREZAS_ESPECIAIS_CAMPOS_REL_MATRICIAL, and the matching entry of
	 * NATUREZAS_ESPECIAIS_CAMPOS_AND is the one that joins the IMF alias to FIN.
	 */
	public static final String VALOR_NATESP_IMF_VALOR = "IMF.VALOR";

	/**
	 * Length of NATUREZAS_ESPECIAIS_TIPOS; it has to change together with that array.
	 */
	public static final int QTD_NATUREZAS_ESPECIAIS_TIPOS = 2;
    public static final int QTD_QUERY = 13;
    /**
     * Length of each of the four parallel NATUREZAS_ESPECIAIS_ arrays filled below, 14 entries
     * each. Adding a key means adding one entry at the same index in all four arrays and raising
     * this count.
     */
    public static final int QTD_NATUREZAS_ESPECIAIS_CAMPOS = 14;

    /**
     * Declared here and assigned once in the static block; the array elements themselves remain
     * writable through these references.
     */
    public static final String NATUREZAS_ESPECIAIS_TIPOS[];
    /**
     * The key at index i pairs with the expression at index i of CAMPOS_REL_MATRICIAL and CAMPOS,
     * and with the condition at index i of CAMPOS_AND.
     */
    public static final String NATUREZAS_ESPECIAIS_CHAVES[];
    /**
     * SQL value expressions on alias FIN, plus IMF for the last one. The juro and multa entries
     * are net amounts: with VLRJURO 10, VLRJURONEGOC 5 and VLRJUROLIB 3, the juro expression
     * yields 10 + 5 - 3 = 12.
     */
    public static final String NATUREZAS_ESPECIAIS_CAMPOS_REL_MATRICIAL[];
    /**
     * Same mapping as the matrix array, but as bare column names without the FIN prefix or the
     * negotiated/released adjustment; only the last entry keeps its IMF alias.
     */
    public static final String NATUREZAS_ESPECIAIS_CAMPOS[];
    /**
     * Extra condition for each key. Paired keys such as INSS and INSSRET read the same column and
     * are told apart only by INSSRETIDO = 'N' versus 'S'.
     */
    public static final String NATUREZAS_ESPECIAIS_CAMPOS_AND[];

    /**
     * SQL fragment that begins with AND, so it can only follow an existing WHERE condition in a
     * query that aliases the financial table as FIN. A FIN row passes when no TGFREN row carries
     * its NUFIN. It also passes when at least one TGFREN row for it has NURENEGORIG null or 0.
     */
    public static final String BUSCAR_PRIMEIRO_RENEGOCIADO = "AND (NOT EXISTS (SELECT 1 FROM TGFREN R1 WHERE R1.NUFIN = FIN.NUFIN) OR EXISTS (SELECT 1 FROM TGFREN R2 WHERE R2.NUFIN = FIN.NUFIN AND (R2.NURENEGORIG IS NULL OR R2.NURENEGORIG = 0)))";

    /**
     * Unlike the other collections, this one holds plain String column names, not FieldMD objects,
     * so casting its elements to FieldMD throws ClassCastException.
     */
    public static final Collection fieldsBcoConta;

    /**
     * Runs once during class initialization, before any static field is read from outside. The
     * order of the add calls sets the order in which each list yields its columns when iterated.
     */
    static
    {
        // Main dataset layout: grouping columns, four hierarchy levels of PAINIVEL and
        // NOME_PAINIVEL, document dates and keys, the special-category amounts and the per-level
        // TOTALNIVEL totals. Because FieldMD.equals compares names only, a lookup by name returns
        // the first entry with that name.
        fieldsDataSetVirtual = new ArrayList();
        fieldsDataSetVirtual.add(new FieldMD("CODNAT", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("CODCENCUS", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("PRINCIPAL", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("SECUNDARIO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("DETALHE_CODIGO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("DETALHE_DESCRICAO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("PILOTO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("DTAGRUPAMENTO", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDataSetVirtual.add(new FieldMD("PAINIVEL1", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("PAINIVEL2", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("PAINIVEL3", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("PAINIVEL4", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("NOME_PAINIVEL1", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("NOME_PAINIVEL2", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("NOME_PAINIVEL3", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("NOME_PAINIVEL4", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("DTNEG", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDataSetVirtual.add(new FieldMD("DTVENC", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDataSetVirtual.add(new FieldMD("DHBAIXA", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDataSetVirtual.add(new FieldMD("DHMOV", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDataSetVirtual.add(new FieldMD("NUNOTA", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("NUMNOTA", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("CODEMP", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("CODPARC", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("NOMEPARC", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("RAZAOSOCIAL", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("HISTORICO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("DESCRICAO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("GRAU", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("GRAU2", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("RECDESP", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("RECDESP_VALOR", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("RECEITA", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("PERNATUREZA", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("PERRECEITA", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("PERDESPESA", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("PERNATPARCIAL", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("DESPESA", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("NUFIN", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("CODPROJ", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("DTVENC", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDataSetVirtual.add(new FieldMD("DTENTSAI", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDataSetVirtual.add(new FieldMD("VLRMOEDA", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRMOEDABAIXA", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("CODMOEDA", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("NUMCONTRATO", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDataSetVirtual.add(new FieldMD("VLRLIQUIDO", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRDESDOB", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRMULTALIB", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRMULTANEGOC", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRJUROLIB", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRJURONEGOC", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRJURO", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRMULTA", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRDESC", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("DESPCART", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRVARCAMBIAL", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRINSS", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRIRF", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRISS", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("VLRVENDOR", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("CARTAODESC", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("TIPJURO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("TIPMULTA", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("INSSRETIDO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("IRFRETIDO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("ISSRETIDO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("TIPMOV", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("DESDOBDUPL", ConstantesRelGerFin.TYPE_STRING));
        fieldsDataSetVirtual.add(new FieldMD("TOTALNIVEL1", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("TOTALNIVEL2", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("TOTALNIVEL3", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDataSetVirtual.add(new FieldMD("TOTALNIVEL4", ConstantesRelGerFin.TYPE_BIGDECIMAL));

        // Layout for the rateio rows: one NUFIN with a CODNAT, CODCENCUS and CODPROJ and a
        // BIGDECIMAL PERCRATEIO, followed by site, user and change-date columns.
        fieldsDSVRateio = new ArrayList();
        fieldsDSVRateio.add(new FieldMD("ORIGEM", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVRateio.add(new FieldMD("NUFIN", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVRateio.add(new FieldMD("CODNAT", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVRateio.add(new FieldMD("CODCENCUS", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVRateio.add(new FieldMD("CODPROJ", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVRateio.add(new FieldMD("PERCRATEIO", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVRateio.add(new FieldMD("CODCTACTB", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVRateio.add(new FieldMD("NUMCONTRATO", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVRateio.add(new FieldMD("DIGITADO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVRateio.add(new FieldMD("CODPARC", ConstantesRelGerFin.TYPE_INTEGER));

        fieldsDSVRateio.add(new FieldMD("CODSITE", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVRateio.add(new FieldMD("CODUSU", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVRateio.add(new FieldMD("DTALTER", ConstantesRelGerFin.TYPE_TIMESTAMP));

        // Header layout: every column here also appears in fieldsDataSetVirtual with the same
        // type, though DESCRICAO and GRAU sit at the end instead of mid-list. It leaves out the
        // special-category amounts, the percentages and the TOTALNIVEL columns.
        fieldsDSVCab = new ArrayList();
        fieldsDSVCab.add(new FieldMD("CODNAT", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVCab.add(new FieldMD("CODCENCUS", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVCab.add(new FieldMD("PRINCIPAL", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("SECUNDARIO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("PILOTO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("PAINIVEL1", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("PAINIVEL2", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("PAINIVEL3", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("PAINIVEL4", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("NOME_PAINIVEL1", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("NOME_PAINIVEL2", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("NOME_PAINIVEL3", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("NOME_PAINIVEL4", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("DTNEG", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDSVCab.add(new FieldMD("DTVENC", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDSVCab.add(new FieldMD("DHBAIXA", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDSVCab.add(new FieldMD("DHMOV", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDSVCab.add(new FieldMD("NUNOTA", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVCab.add(new FieldMD("NUMNOTA", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVCab.add(new FieldMD("CODEMP", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVCab.add(new FieldMD("CODPARC", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVCab.add(new FieldMD("NOMEPARC", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("RAZAOSOCIAL", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("HISTORICO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("RECDESP", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVCab.add(new FieldMD("RECEITA", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVCab.add(new FieldMD("DESPESA", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVCab.add(new FieldMD("CODPROJ", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVCab.add(new FieldMD("NUMCONTRATO", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVCab.add(new FieldMD("VLRMOEDA", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVCab.add(new FieldMD("VLRMOEDABAIXA", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVCab.add(new FieldMD("CODMOEDA", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVCab.add(new FieldMD("VLRDESDOB", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVCab.add(new FieldMD("VLRLIQUIDO", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVCab.add(new FieldMD("DESCRICAO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVCab.add(new FieldMD("GRAU", ConstantesRelGerFin.TYPE_INTEGER));

        // Balance layout: bank, agency and account codes, two pairs of BIGDECIMAL balances, a
        // REFERENCIA timestamp, and company and currency codes.
        fieldsDSVSaldo = new ArrayList();
        fieldsDSVSaldo.add(new FieldMD("RAZAOABREV", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVSaldo.add(new FieldMD("DESCRICAO", ConstantesRelGerFin.TYPE_STRING));
        fieldsDSVSaldo.add(new FieldMD("CODBCO", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVSaldo.add(new FieldMD("CODAGE", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVSaldo.add(new FieldMD("CODCTABCO", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVSaldo.add(new FieldMD("CODCTABCOINT", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVSaldo.add(new FieldMD("SALDOREAL", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVSaldo.add(new FieldMD("SALDOBCO", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVSaldo.add(new FieldMD("REAL", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVSaldo.add(new FieldMD("BANCO", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVSaldo.add(new FieldMD("REFERENCIA", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDSVSaldo.add(new FieldMD("CODEMP", ConstantesRelGerFin.TYPE_INTEGER));
        fieldsDSVSaldo.add(new FieldMD("CODMOEDA", ConstantesRelGerFin.TYPE_INTEGER));

        // Cash-flow layout: one DATA timestamp followed by eight BIGDECIMAL columns.
        fieldsDSVFluxoCaixa = new ArrayList();
        fieldsDSVFluxoCaixa.add(new FieldMD("DATA", ConstantesRelGerFin.TYPE_TIMESTAMP));
        fieldsDSVFluxoCaixa.add(new FieldMD("VALORARECEBER", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVFluxoCaixa.add(new FieldMD("VALORAPAGAR", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVFluxoCaixa.add(new FieldMD("VALORRECEBIDO", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVFluxoCaixa.add(new FieldMD("VALORPAGO", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVFluxoCaixa.add(new FieldMD("INADIMP1", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVFluxoCaixa.add(new FieldMD("INADIMP2", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVFluxoCaixa.add(new FieldMD("VALORDIFERENCA1", ConstantesRelGerFin.TYPE_BIGDECIMAL));
        fieldsDSVFluxoCaixa.add(new FieldMD("VALORDIFERENCA2", ConstantesRelGerFin.TYPE_BIGDECIMAL));

        // Built from the TIPO_NATESP_ constants; its length of 2 must match
        // QTD_NATUREZAS_ESPECIAIS_TIPOS.
        NATUREZAS_ESPECIAIS_TIPOS = (new String[] {
            TIPO_NATESP_RECEITA, TIPO_NATESP_DESPESA
        });
        // Index trace across the four arrays: index 0 JURO maps to the net VLRJURO expression with
        // FIN.TIPJURO = '1'; index 5 INSS maps to VLRINSS with FIN.INSSRETIDO = 'N'; index 13
        // OUTIMP maps to IMF.VALOR, joined through IMF.NUFIN with IMF.TIPIMP = -1.
        NATUREZAS_ESPECIAIS_CHAVES = (new String[] {
            "JURO", "MULTA", "DESC", "DESPCART", "VARCAMB", "INSS", "INSSRET", "IRRF", "IRRFRET", "ISS",
            "ISSRET", "VENDOR", "TAXAADM","OUTIMP"
        });
        // Indices 5 and 6, 7 and 8, and 9 and 10 repeat the same column; only the CAMPOS_AND
        // entries at those indices separate them.
        NATUREZAS_ESPECIAIS_CAMPOS_REL_MATRICIAL = (new String[] {
            "(FIN.VLRJURO + FIN.VLRJURONEGOC - FIN.VLRJUROLIB)", "(FIN.VLRMULTA + FIN.VLRMULTANEGOC - FIN.VLRMULTALIB)", "FIN.VLRDESC", "FIN.DESPCART",
			"FIN.VLRVARCAMBIAL", "FIN.VLRINSS", "FIN.VLRINSS", "FIN.VLRIRF", "FIN.VLRIRF", "FIN.VLRISS",
            "FIN.VLRISS", "FIN.VLRVENDOR", "FIN.CARTAODESC", VALOR_NATESP_IMF_VALOR
        });
        // Order must stay identical to the matrix array so that the same index names the same key
        // in both.
        NATUREZAS_ESPECIAIS_CAMPOS = (new String[] {
			"VLRJURO", "VLRMULTA", "VLRDESC", "DESPCART", "VLRVARCAMBIAL", "VLRINSS", "VLRINSS", "VLRIRF", "VLRIRF",
            "VLRISS", "VLRISS", "VLRVENDOR", "CARTAODESC", VALOR_NATESP_IMF_VALOR
        });
        // Entries at indices 2, 3, 4, 11 and 12 are empty strings. The last entry both joins IMF
        // to FIN and filters on TIPIMP = -1, so any query using it must have the IMF alias in its
        // FROM list.
        NATUREZAS_ESPECIAIS_CAMPOS_AND = (new String[] {
            "FIN.TIPJURO = '1'", "FIN.TIPMULTA = '1'", "", "", "", "FIN.INSSRETIDO = 'N'", "FIN.INSSRETIDO = 'S'",
			"FIN.IRFRETIDO = 'N'", "FIN.IRFRETIDO = 'S'", "FIN.ISSRETIDO = 'N'", "FIN.ISSRETIDO = 'S'", "", "", "FIN.NUFIN = IMF.NUFIN AND IMF.TIPIMP = -1"
        });

        // Twelve column names, from SELECAO to ATIVA, stored as Strings in the order added.
        fieldsBcoConta = new ArrayList();
        fieldsBcoConta.add("SELECAO");
        fieldsBcoConta.add("CODEMP");
        fieldsBcoConta.add("RAZAOSOCIAL");
        fieldsBcoConta.add("CODBCO");
        fieldsBcoConta.add("NOMEBCO");
        fieldsBcoConta.add("CODAGE");
        fieldsBcoConta.add("NOMEAGE");
        fieldsBcoConta.add("CODCTABCO");
        fieldsBcoConta.add("DESCRICAO");
        fieldsBcoConta.add("CLASSE");
        fieldsBcoConta.add("CODCTABCOINT");
        fieldsBcoConta.add("ATIVA");
    }

    /**
     * Describes one dataset column: a name, one of the TYPE_ codes and an optional display size.
     * The class is static, so instances need no enclosing ConstantesRelGerFin instance.
     */
    public static class FieldMD
    {
        private String fieldName;
        private int type;
        /**
         * Stays 0 when the two-argument constructor is used, and every entry built in the static
         * block above takes that path.
         */
        private int fieldDisplayableSize;

        public FieldMD(String p_fieldName, int p_type)
        {
            fieldName = p_fieldName;
            type = p_type;
        }

        /**
         * The only constructor that sets the display size.
         */
        public FieldMD(String p_fieldName, int p_type, int p_fieldDisplayableSize)
        {
            fieldName = p_fieldName;
            type = p_type;
            fieldDisplayableSize = p_fieldDisplayableSize;
        }

        public String getFieldName()
        {
            return fieldName;
        }

        /**
         * Changing a FieldMD held in one of the shared lists changes it for every user of that
         * list, and renaming one also changes which entries it equals.
         */
        public void setFieldName(String fieldName)
        {
            this.fieldName = fieldName;
        }

        public int getType()
        {
            return type;
        }

        public void setType(int type)
        {
            this.type = type;
        }

        public int getFieldDisplayableSize()
        {
            return fieldDisplayableSize;
        }

        public void setFieldDisplayableSize(int fieldDisplayableSize)
        {
            this.fieldDisplayableSize = fieldDisplayableSize;
        }

        /**
         * Equality rests on fieldName only: FieldMD("DTVENC", TYPE_TIMESTAMP) equals
         * FieldMD("DTVENC", TYPE_STRING), so contains or remove on the lists matches by name
         * regardless of type or display size.
         */
        public boolean equals(Object obj)
        {
            // instanceof is false for null, so equals(null) returns false instead of throwing.
            if (!(obj instanceof FieldMD))
                return false;
            FieldMD f = (FieldMD) obj;
            // Calls equals on this object's own name, so a FieldMD built with a null name throws
            // NullPointerException here; a null name on the other object just yields false.
            return fieldName.equals(f.getFieldName());
        }
    }
}
