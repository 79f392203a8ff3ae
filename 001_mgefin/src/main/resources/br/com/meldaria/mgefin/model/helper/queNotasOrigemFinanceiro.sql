-- How many notes a renegotiated title pays a share of (session copy of the renegotiation table).
SELECT COUNT(DISTINCT TMP.NUNOTA) AS QTDE_NOTAS
FROM SWTMP_TGFREN_TEMP TMP
WHERE TMP.NUFIN = :NUFIN
