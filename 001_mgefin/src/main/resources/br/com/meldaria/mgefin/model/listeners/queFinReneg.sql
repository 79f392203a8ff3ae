-- Titles made by a renegotiation (their own number, a kind of their own) settled in the period and
-- not yet in the target table ${TGFREN_TEMP}, which the caller names.
SELECT FIN.NURENEG, FIN.NUFIN, FIN.VLRDESDOB
FROM TGFFIN FIN
WHERE NVL(FIN.NURENEG, 0) <> 0
AND FIN.RECDESP <> 0
AND TRUNC(FIN.DHBAIXA) BETWEEN :DATINI AND :DATFIM
AND NOT EXISTS (SELECT 1 FROM ${TGFREN_TEMP} TMP WHERE TMP.NUFIN = FIN.NUFIN)
ORDER BY FIN.NUFIN
