-- The value of the titles of a note: its own titles, neither renegotiated nor made by a renegotiation,
-- plus the shares of the renegotiated titles that reach it (session copy of the renegotiation table).
SELECT NVL((SELECT SUM(FIN.VLRDESDOB) FROM TGFFIN FIN
            WHERE FIN.NUNOTA = :NUNOTA AND FIN.RECDESP <> 0 AND NVL(FIN.NURENEG, 0) = 0), 0)
     + NVL((SELECT SUM(TMP.VLRDESDOB) FROM SWTMP_TGFREN_TEMP TMP WHERE TMP.NUNOTA = :NUNOTA), 0) AS TOTALFIN
FROM DUAL
