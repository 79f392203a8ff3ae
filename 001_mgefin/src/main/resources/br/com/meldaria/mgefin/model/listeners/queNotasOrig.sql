-- The origins of a renegotiation (its number, signed by each origin kind): the value and note of each
-- origin title, and the renegotiation that origin came from before (0 for an original title).
SELECT REN.NURENEG, NVL(REN.NURENEGORIG, 0) AS NURENEGORIG, FIN.NUNOTA, FIN.VLRDESDOB
FROM TGFREN REN
INNER JOIN TGFFIN FIN ON FIN.NUFIN = REN.NUFIN
WHERE REN.NURENEG IN (:NURENEG1, :NURENEG2)
ORDER BY REN.NUFIN
