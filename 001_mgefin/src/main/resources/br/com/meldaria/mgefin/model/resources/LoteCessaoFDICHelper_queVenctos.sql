-- The installments of the withdrawal to assign (open receivables in no lot, due in the period), by
-- due date, with their last change.
SELECT FIN.NUFIN, FIN.DTVENC, FIN.DTALTER
  FROM TGFFIN FIN
 WHERE FIN.AD_CODSAQUE = :AD_CODSAQUE
   AND FIN.RECDESP = 1
   AND FIN.DHBAIXA IS NULL
   AND FIN.IDLOTEFDIC IS NULL
   AND FIN.DTVENC BETWEEN :DT_INIC AND :DT_FIN
 ORDER BY FIN.DTVENC, FIN.NUFIN
