-- The card sale (TGFTEF) of a credit of the return file: its NSU, the day of the sale and the
-- installment, the value of the title within VARIACAO of the gross value of the installment and,
-- when the record has one, the authorization (the AUTORIZACAO block).
SELECT TEF.NUFIN
FROM TGFTEF TEF, TGFFIN FIN
WHERE FIN.NUFIN = TEF.NUFIN
AND TEF.NUMNSU = :NSU
AND TRUNC(TEF.DTTRANSACAO) = :DTTRANSACAO
AND TEF.DESDOBRAMENTO = :DESDOBRAMENTO
AND ABS(FIN.VLRDESDOB - :VLRTRANSACAO) <= :VARIACAO
/*AUTORIZACAO*/ AND TEF.AUTORIZACAO = :AUTORIZACAO /*AUTORIZACAO*/
ORDER BY TEF.NUFIN
