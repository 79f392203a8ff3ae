CREATE PROCEDURE ${nome_procedure} AS
BEGIN
  -- Consolidation of the matrix cash flow: the table's rows are replaced by the query's, whose
  -- reference date (@HOJE) goes back the days given below.
  DECLARE @HOJE DATETIME = DATEADD(DAY, -${dias_retroagir}, CAST(GETDATE() AS DATE));
  DELETE FROM ${nome_tabela};
  INSERT INTO ${nome_tabela} (${campos}) ${query_consolidacao};
END
