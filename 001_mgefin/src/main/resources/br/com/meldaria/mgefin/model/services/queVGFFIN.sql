-- O resumo dos cheques: o total por nominal e data dos titulos de cada lista (fornecedor, banco,
-- nao nominal, historico, empresa), cada valor com o sinal de um pagamento (as receitas abatem).
-- FIN e o titulo (VGFFIN) e DT.DATA_CHEQUE a data fixa informada.
SELECT NOMINAL, SUM(VALOR) AS VALOR, DATA
FROM (
  SELECT TGFPAR.NOMEPARC AS NOMINAL, -FIN.RECDESP * FIN.${fin.valor} AS VALOR, ${campo.data} AS DATA
  FROM VGFFIN FIN
  LEFT JOIN TGFPAR ON (FIN.CODPARC = TGFPAR.CODPARC)
  CROSS JOIN (SELECT ${fin.data} AS DATA_CHEQUE FROM DUAL) DT
  WHERE FIN.NUFIN IN (${fornecedor.lista})
  UNION ALL
  SELECT TSIBCO.NOMEBCO, -FIN.RECDESP * FIN.${fin.valor}, ${campo.data}
  FROM VGFFIN FIN
  LEFT JOIN TSIBCO ON (FIN.CODBCO = TSIBCO.CODBCO)
  CROSS JOIN (SELECT ${fin.data} AS DATA_CHEQUE FROM DUAL) DT
  WHERE FIN.NUFIN IN (${banco.lista})
  UNION ALL
  SELECT NULL, -FIN.RECDESP * FIN.${fin.valor}, ${campo.data}
  FROM VGFFIN FIN
  CROSS JOIN (SELECT ${fin.data} AS DATA_CHEQUE FROM DUAL) DT
  WHERE FIN.NUFIN IN (${nao_nominal.lista})
  UNION ALL
  SELECT FIN.HISTORICO, -FIN.RECDESP * FIN.${fin.valor}, ${campo.data}
  FROM VGFFIN FIN
  CROSS JOIN (SELECT ${fin.data} AS DATA_CHEQUE FROM DUAL) DT
  WHERE FIN.NUFIN IN (${historico.lista})
  UNION ALL
  SELECT TSIEMP.RAZAOSOCIAL, -FIN.RECDESP * FIN.${fin.valor}, ${campo.data}
  FROM VGFFIN FIN
  LEFT JOIN TSIEMP ON (FIN.CODEMP = TSIEMP.CODEMP)
  CROSS JOIN (SELECT ${fin.data} AS DATA_CHEQUE FROM DUAL) DT
  WHERE FIN.NUFIN IN (${empresa.lista})
) CHEQUES
GROUP BY NOMINAL, DATA
ORDER BY NOMINAL, DATA
