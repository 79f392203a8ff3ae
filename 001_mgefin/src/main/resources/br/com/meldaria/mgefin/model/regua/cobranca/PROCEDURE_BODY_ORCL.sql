CREATE OR REPLACE PROCEDURE "${DB.USERNAME}"."${NOMEPROC}" (
       P_IDSESSAO VARCHAR2,  -- Identificador da execução: lê os títulos em EXECPARAMS com este IDSESSAO
       P_CODREGUA NUMBER,    -- Régua de cobrança
       P_CODEVENTO NUMBER,   -- Evento da régua
       P_DIAEXEC NUMBER,     -- Dia de execução do evento
       P_QTDLINHAS NUMBER    -- Quantidade de títulos
) AS
       FIELD_NUFIN NUMBER(10);
       FIELD_VLRLIQUIDO FLOAT;
BEGIN
       -- Os títulos chegam em EXECPARAMS (IDSESSAO = P_IDSESSAO), um por SEQUENCIA de 1 a P_QTDLINHAS:
       -- NUFIN em NOME = 'NUFIN' (INTEIRO) e o valor líquido em NOME = 'VLRLIQUIDO' (NUMDEC).
       -- O resumo volta em EXECPARAMS com NOME = '__RESUMO__': SEQUENCIA 0 para a execução e,
       -- para cada título, TEXTO = '{"sucesso": true, "mensagem": "<mensagem em Base64>"}'.
       FOR I IN 1..P_QTDLINHAS
       LOOP
           SELECT INTEIRO INTO FIELD_NUFIN FROM EXECPARAMS WHERE IDSESSAO = P_IDSESSAO AND SEQUENCIA = I AND NOME = 'NUFIN';
           SELECT NUMDEC INTO FIELD_VLRLIQUIDO FROM EXECPARAMS WHERE IDSESSAO = P_IDSESSAO AND SEQUENCIA = I AND NOME = 'VLRLIQUIDO';

           -- <ESCREVA SEU CÓDIGO AQUI>

       END LOOP;
END;
