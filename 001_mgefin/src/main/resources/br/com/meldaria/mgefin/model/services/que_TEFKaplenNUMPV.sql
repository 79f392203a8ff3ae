-- The alternative lookup: an open title of a sale made on a point-of-sale terminal (TGFTEF.NUMPV
-- filled, its NSU given by the terminal, not by the acquirer), by the day of the sale, the
-- installment, the value of the title within VARIACAO of the gross value of the installment and,
-- when the record has one, the authorization. More than one row leaves the credit unmatched.
SELECT TEF.NUFIN
FROM TGFTEF TEF, TGFFIN FIN
WHERE FIN.NUFIN = TEF.NUFIN
AND TEF.NUMPV IS NOT NULL
AND FIN.DHBAIXA IS NULL
AND TRUNC(TEF.DTTRANSACAO) = :DTTRANSACAO
AND TEF.DESDOBRAMENTO = :DESDOBRAMENTO
AND ABS(FIN.VLRDESDOB - :VLRTRANSACAO) <= :VARIACAO
/*AUTORIZACAO*/ AND TEF.AUTORIZACAO = :AUTORIZACAO /*AUTORIZACAO*/
ORDER BY TEF.NUFIN
