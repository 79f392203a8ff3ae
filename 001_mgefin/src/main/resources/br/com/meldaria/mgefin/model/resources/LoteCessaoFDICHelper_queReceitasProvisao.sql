-- The receivables that the lot assigned (the titles the lot made are removed before).
SELECT FIN.NUFIN
  FROM TGFFIN FIN
 WHERE FIN.IDLOTEFDIC = :IDLOTEFDIC
   AND FIN.RECDESP = 1
