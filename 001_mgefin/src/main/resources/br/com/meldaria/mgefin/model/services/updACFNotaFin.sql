-- What the settlement checked on a title of the load order; the block NUNOTA (uncommented for the
-- title of a note) matches the note too.
UPDATE TGFACF SET RETORNADO = :RETORNADO, CODHIST = :CODHIST, OBSERVACAO = :OBSERVACAO
WHERE CODEMP = :CODEMP AND ORDEMCARGA = :ORDEMCARGA AND NUFIN = :NUFIN
/*NUNOTA AND NUNOTA = :NUNOTA */
