/*
 * Narrows a finder's WHERE clause to the expense and revenue kinds the logged-in user may see. It
 * loads that user's access flags and appends RECDESP conditions to whatever filter the finder
 * already has.
 */
package br.com.meldaria.mgefin.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Helper para acesso as receitas e despesas.
 *
 * */
public class AcessoReceitaDespesaHelper {

    public static void inibirAcessosRecDespCadastroUsuario(FinderWrapper finder) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
        UsuarioUtil.AcessosCadastroUsuario acessos = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado, dwfEntityFacade);

        // The clause is rewritten only when at least one kind is hidden. With both visible, the
        // finder is left untouched.
        if (!acessos.exibirDespesas() || !acessos.exibirReceitas()) {
            StringBuffer sql = new StringBuffer(StringUtils.getNullAsEmpty(finder.getWhere()));

            if (!acessos.exibirDespesas()) {
                if (sql.length() > 0)
                    sql.append(" AND ");

                sql.append(" this.RECDESP <> -1");
            }

            if (!acessos.exibirReceitas()) {
                if (sql.length() > 0)
                    sql.append(" AND ");

                sql.append(" this.RECDESP <> 1");
            }

            if (sql.length() > 0)
                sql.append(" AND ");

            // Whenever the clause is rewritten, RECDESP 0 is also excluded. For example, with
            // expenses hidden and existing filter X, the result is "X AND  this.RECDESP <> -1 AND
            // this.RECDESP <> 0".
            sql.append(" this.RECDESP <> 0");

            finder.setWhere(sql.toString());
        }
    }
}
