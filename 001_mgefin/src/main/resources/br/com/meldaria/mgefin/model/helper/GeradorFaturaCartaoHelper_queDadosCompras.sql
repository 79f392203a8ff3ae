-- A purchase's installment (e.g. 2/3) and its shopkeeper.
SELECT FIN.PARCELAS, FIN.CODPARCLOJISTA FROM TGFFIN FIN WHERE FIN.NUFIN = :NUFIN
