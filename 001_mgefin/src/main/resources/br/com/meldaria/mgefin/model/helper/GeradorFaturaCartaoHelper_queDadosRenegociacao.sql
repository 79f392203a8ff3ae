-- A renegotiation title's installment: its place among the titles of its renegotiation, of how many.
SELECT (SELECT COUNT(*) FROM TGFFIN F WHERE F.NURENEG = FIN.NURENEG AND F.RECDESP <> 0 AND F.NUFIN <= FIN.NUFIN)
       || '/' || (SELECT COUNT(*) FROM TGFFIN F WHERE F.NURENEG = FIN.NURENEG AND F.RECDESP <> 0) AS PARCRENEG
FROM TGFFIN FIN WHERE FIN.NUFIN = :NUFIN
