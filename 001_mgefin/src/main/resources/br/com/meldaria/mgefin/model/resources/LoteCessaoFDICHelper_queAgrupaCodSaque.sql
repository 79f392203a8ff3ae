-- The withdrawals (AD_CODSAQUE) with installments to assign to the fund: open receivables in no lot,
-- due in the period, of the company and of the partners of the head office (each 0 for any), one
-- row per withdrawal and partner in withdrawal order, with the withdrawal date (its installments
-- negotiation) and the installment value; a personalized filter adds its tables and conditions.
SELECT TGFFIN.AD_CODSAQUE AS CODSAQUE, TGFFIN.CODPARC, MIN(TGFFIN.DTNEG) AS DTSAQUE,
       MAX(TGFFIN.VLRDESDOB) AS VLRPARCELA
  FROM TGFFIN ${fromPersonalizedFilter}
 WHERE TGFFIN.AD_CODSAQUE IS NOT NULL
   AND TGFFIN.RECDESP = 1
   AND TGFFIN.DHBAIXA IS NULL
   AND TGFFIN.IDLOTEFDIC IS NULL
   AND TGFFIN.DTVENC BETWEEN :DT_INIC AND :DT_FIN
   AND (:CODEMP = 0 OR TGFFIN.CODEMP = :CODEMP)
   AND (:CODPARCMATRIZ = 0 OR TGFFIN.CODPARC IN (SELECT PAR.CODPARC FROM TGFPAR PAR WHERE PAR.CODPARCMATRIZ = :CODPARCMATRIZ))
   ${wherePersonalizedFilter}
 GROUP BY TGFFIN.AD_CODSAQUE, TGFFIN.CODPARC
 ORDER BY TGFFIN.AD_CODSAQUE, TGFFIN.CODPARC
