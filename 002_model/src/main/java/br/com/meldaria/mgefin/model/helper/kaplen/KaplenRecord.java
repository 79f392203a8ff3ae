/*
 * Defines the record kind carried by each Kaplen record line, plus code tables for product nature,
 * operator, product and card brand. Each enum maps its own code to a constant through a static
 * HashMap filled once from values(). Tipo also holds one builder instance per record kind, so
 * every lookup of the same kind hands back the same shared builder object. Unknown codes resolve
 * to null in every table rather than failing.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import java.util.HashMap;
import java.util.Map;

public class KaplenRecord {

    public KaplenRecord(Tipo tipo) {
        this.tipo = tipo;
    }
    
    private final Tipo tipo;
    
    public Tipo getTipo() {
        return tipo;
    }
    
    /**
     * Record kinds, keyed by the first semicolon-separated field of a line; each constant owns the
     * builder that turns that line into an object.
     */
    enum Tipo {
        Header("001", new KaplenHeaderBuilder()),
        MovimentoDeVendas("007", new KaplenMovimentoDeVendasBuilder()),
        Footer("009", new KaplenFooterBuilder()),
        CreditosDeVendas("003", new KaplenCreditosDeVendasBuilder()),
        AjustesTaxas("005", new KaplenAjustesTaxasBuilder());
        
        private String cod;
        private KaplenBuilder<?> kaplenBuilder;
        /**
         * Java runs this initializer and the static block after all constants exist, so the
         * constructor must not touch lookup.
         */
        private static final Map<String, Tipo> lookup = new HashMap<String, Tipo>();
        static {
            for (Tipo s : Tipo.values())
                lookup.put(s.cod, s);
        }

        private <T extends KaplenBuilder<?>> Tipo(String cod, T kaplenBuilder

        ) {
            this.cod = cod;
            this.kaplenBuilder = kaplenBuilder;
        }
        
        /**
         * The caller picks T; a mismatched T is not caught here and surfaces as a
         * ClassCastException where the result is assigned.
         */
        @SuppressWarnings("unchecked")
        public <T extends KaplenBuilder<?>> T getbuilder() {
            return (T) kaplenBuilder;
        }

        /**
         * Only the text before the first ';' is used: "007;ABC;12" splits to "007" and returns
         * MovimentoDeVendas, while "004;..." returns null. A null argument throws
         * NullPointerException from split.
         */
        public static Tipo lookupByCod(String cod) {
            String[] split = cod.split(";");
            return lookup.get(split[0]);
        }
    }

    
    /**
     * Product nature by a single letter: 'C' maps to Crédito, 'D' to Débito, any other character
     * or null to null.
     */
    enum NaturezaDoProduto {
        Crédito('C'),
        Débito('D');
        
        private Character cod;
        private static final Map<Character, NaturezaDoProduto> lookup = new HashMap<Character, NaturezaDoProduto>();
        static {
            for (NaturezaDoProduto s : NaturezaDoProduto.values())
                lookup.put(s.cod, s);
        }

        private NaturezaDoProduto(char cod) {
            this.cod = cod;
        }

        public static NaturezaDoProduto lookupByCod(Character cod) {
            return lookup.get(cod);
        }
    }
    
    enum Operadora {
        REDECARD(1),
        CIELO(2),
        HIPERCARD(3),
        GETNET(4),
        FORTBRASIL(5),
        ELAVON(6);
        
        private Integer cod;
        private static final Map<Integer, Operadora> lookup = new HashMap<Integer, Operadora>();
        static {
            for (Operadora s : Operadora.values())
                lookup.put(s.cod, s);
        }

        private Operadora(Integer cod) {
            this.cod = cod;
        }

        /**
         * Operator codes run 1 to 6; a code outside that range, or null, yields null.
         */
        public static Operadora lookupByCod(Integer cod) {
            return lookup.get(cod);
        }
    }
    
    enum Produto {
        MASTERCARD(1),
        DINERS_CLUB(2),
        VISA_CREDITO(3),
        CABAL_CRÉDITO(4),
        HIPERCARD(5),
        MAESTRO(6),
        VISA_ELECTRON(7),
        CABAL_DÉBITO(8),
        FLEX_CAR_VISA_VALE(9),
        VISA_PEDÁGIO(10),
        REFEIÇÃO_VISA_VALE(11),
        ALIMENTAÇÃO_VISA_VALE(12),
        CULTURA_VISA_VALE(13),
        CARNE_VISA_ELECTRON(14),
        ELO_VALE_REFEIÇÃO(15),
        ELO_VALE_ALIMENTAÇÃO(16),
        ELO_CRÉDITO(17),
        ELO_DÉBITO(18),
        SOROCRED(19),
        SOROCRED_PARCELADO(20),
        VISA_CREDIÁRIO(21),
        ELO_CREDIÁRIO(22),
        SAQUE_CARTÃO_VISA(23),
        ESPLANADA_CRÉDITO_À_VISTA(26),
        ESPLANADA_PARCELADO_LOJA(27),
        CREDSYSTEM(28),
        CREDSYSTEM_PARCELADO_LOJA(29),
        AGIPLAN(30),
        AGIPLAN_PARCELADO_LOJA(31),
        A_FUTURISTA(32);
        
        private Integer cod;
        private static final Map<Integer, Produto> lookup = new HashMap<Integer, Produto>();
        static {
            for (Produto s : Produto.values())
                lookup.put(s.cod, s);
        }

        private Produto(Integer cod) {
            this.cod = cod;
        }

        /**
         * Codes 24 and 25 have no constant, so looking them up returns null, as does any code
         * above 32.
         */
        public static Produto lookupByCod(Integer cod) {
            return lookup.get(cod);
        }
    }
    
    enum Bandeira {
        MASTERCARD(1),
        DINERS_CLUB(2),
        VISA(3),
        CABAL(4),
        HIPERCARD(5),
        ELO(6),
        SOROCRED(7),
        SICREDI(8),
        ESPLANADA(9),
        CREDSYSTEM_MAIS(10),
        AGIPLAN(11),
        FORTBRASIL(12);
        
        private Integer cod;
        private static final Map<Integer, Bandeira> lookup = new HashMap<Integer, Bandeira>();
        static {
            for (Bandeira s : Bandeira.values())
                lookup.put(s.cod, s);
        }

        private Bandeira(Integer cod) {
            this.cod = cod;
        }

        /**
         * Brand codes run 1 to 12; anything else, or null, yields null.
         */
        public static Bandeira lookupByCod(Integer cod) {
            return lookup.get(cod);
        }
    }
}
