-- The installment of the withdrawal due on the date that is still to assign, with its last change.
SELECT FIN.NUFIN, FIN.DTALTER
  FROM TGFFIN FIN
 WHERE FIN.AD_CODSAQUE = :AD_CODSAQUE
   AND FIN.DTVENC = :DTVENC
   AND FIN.RECDESP = 1
   AND FIN.DHBAIXA IS NULL
   AND FIN.IDLOTEFDIC IS NULL
 ORDER BY FIN.NUFIN
