-- A title leaves the settlement of the load order.
DELETE FROM TGFACF
WHERE CODEMP = :CODEMP AND ORDEMCARGA = :ORDEMCARGA AND NUFIN = :NUFIN
