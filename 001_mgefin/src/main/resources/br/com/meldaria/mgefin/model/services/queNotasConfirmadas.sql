-- How many notes of the load order are not confirmed (STATUSNOTA other than L).
SELECT COUNT(*)
FROM TGFCAB CAB
WHERE CAB.CODEMP = :CODEMP AND CAB.ORDEMCARGA = :ORDEMCARGA AND NVL(CAB.STATUSNOTA, 'A') <> 'L'
