CREATE PROCEDURE [${DB.USERNAME}].[${NOMEPROC}] (
       @P_IDSESSAO VARCHAR(4000),  -- Identificador da execução: lê os títulos em EXECPARAMS com este IDSESSAO
       @P_CODREGUA INT,            -- Régua de cobrança
       @P_CODEVENTO INT,           -- Evento da régua
       @P_DIAEXEC INT,             -- Dia de execução do evento
       @P_QTDLINHAS INT            -- Quantidade de títulos
) AS
DECLARE
       @I INT,
       @FIELD_NUFIN INT,
       @FIELD_VLRLIQUIDO FLOAT
BEGIN
       -- Os títulos chegam em EXECPARAMS (IDSESSAO = @P_IDSESSAO), um por SEQUENCIA de 1 a @P_QTDLINHAS:
       -- NUFIN em NOME = 'NUFIN' (INTEIRO) e o valor líquido em NOME = 'VLRLIQUIDO' (NUMDEC).
       -- O resumo volta em EXECPARAMS com NOME = '__RESUMO__': SEQUENCIA 0 para a execução e,
       -- para cada título, TEXTO = '{"sucesso": true, "mensagem": "<mensagem em Base64>"}'.
       SET @I = 1
       WHILE @I <= @P_QTDLINHAS
       BEGIN
           SELECT @FIELD_NUFIN = INTEIRO FROM EXECPARAMS WHERE IDSESSAO = @P_IDSESSAO AND SEQUENCIA = @I AND NOME = 'NUFIN'
           SELECT @FIELD_VLRLIQUIDO = NUMDEC FROM EXECPARAMS WHERE IDSESSAO = @P_IDSESSAO AND SEQUENCIA = @I AND NOME = 'VLRLIQUIDO'

           -- <ESCREVA SEU CÓDIGO AQUI>

           SET @I = @I + 1
       END
END
