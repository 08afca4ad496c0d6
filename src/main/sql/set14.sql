-- Test set 14, the older catalog: the set-15 data of data.sql with the set name T14,
-- question 1.5.01-009 (new in set 15) replaced by 1.5.02-010, and no changed media.

UPDATE ZQUESTION SET ZSETNAME = 'T14', ZUPDATED = 0;
DELETE FROM ZQUESTION WHERE ZID = 9;
-- 1.5.02-010 tip reads: Ein kalter Motor verbraucht viel Kraftstoff. Stellen Sie den Motor auch bei längeren Wartezeiten ab.
INSERT INTO ZQUESTION VALUES (10, 1, 1, 10, '1.5.02-010', 'T14', ',1,2,3,4,5,6,7,8,9,10,11,12,13,', 0, NULL, 'Was belastet die Umwelt besonders?', NULL, 'Häufiges Fahren mit kaltem Motor', 'Lange Standzeiten mit laufendem Motor', 'Fahren mit richtigem Reifendruck', 1, 1, 0, 3, 'Motor Kraftstoff. * bei kalter Stellen längeren auch * * Motor Ein * viel ab. verbraucht den * Sie Wartezeiten', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',5,', 0);
UPDATE ZTEST SET ZSETNAME = 'T14',
  ZCOMBINATION = trim(replace(',' || ZCOMBINATION || ',', ',9,', ',10,'), ',');
