/*
 * Collects the records of one file, fed in line by line through addLine. For each line, a record
 * type is resolved from the raw line. The builder that type supplies turns the line into a record
 * object. Header and footer are kept as single values, while credit and fee-adjustment records
 * pile up in lists in the order the lines arrive. Callers must finish feeding lines before reading
 * the getters, because the lists are handed out as read-only views of the live state.
 */
package br.com.meldaria.mgefin.model.helper.kaplen;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KaplenBaixaDeTitulos {
    
    private KaplenHeader header;
    private List<KaplenCreditosDeVendas> creditosDeVendas = new ArrayList<KaplenCreditosDeVendas>();
    private List<KaplenAjustesTaxas> ajustesTaxas = new ArrayList<KaplenAjustesTaxas>();
    private KaplenFooter footer;
    
    public KaplenHeader getHeader() {
        return header;
    }
    
    public List<KaplenCreditosDeVendas> getCreditosDeVendas() {
        // A read-only view of the list, not a copy: callers cannot add records, but records
        // appended by later addLine calls still show up in it.
        return Collections.unmodifiableList(creditosDeVendas);
    }
    
    public List<KaplenAjustesTaxas> getAjustesTaxas() {
        return Collections.unmodifiableList(ajustesTaxas);
    }
    
    public KaplenFooter getFooter() {
        return footer;
    }
    
    public void addLine(String record) {
        
        KaplenRecord.Tipo tipo = KaplenRecord.Tipo.lookupByCod(record);
        
        switch(tipo) {
            case Header:
                KaplenHeaderBuilder headerBuilder = (KaplenHeaderBuilder) tipo.getbuilder();
                // A second header line replaces the first one; the same holds for the footer
                // below.
                this.header = headerBuilder.buildRecord(record);
                break;
            case CreditosDeVendas:
                KaplenCreditosDeVendasBuilder creditosDeVendasBuilder = (KaplenCreditosDeVendasBuilder) tipo.getbuilder();
                this.creditosDeVendas.add(creditosDeVendasBuilder.buildRecord(record));
                break;
            case AjustesTaxas:
                KaplenAjustesTaxasBuilder ajustesTaxasBuilder = (KaplenAjustesTaxasBuilder) tipo.getbuilder();
                this.ajustesTaxas.add(ajustesTaxasBuilder.buildRecord(record));
                break;
            case Footer:
                KaplenFooterBuilder footerBuilder = (KaplenFooterBuilder) tipo.getbuilder();
                this.footer = footerBuilder.buildRecord(record);
                break;
            default:
                // Any other resolved type is rejected, registered with SKError before it is
                // thrown, so one stray line aborts the whole file.
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "FIN_E00489", new IllegalArgumentException(String.format("Tipo não faz parte do baixa de titulos: %1$s", tipo))); 
        }
    }
}
