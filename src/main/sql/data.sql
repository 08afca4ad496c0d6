-- Sample question data of test set 15 (made up). make-assets.sh loads it after schema.sql
-- into FS15.mp3, and again with set14.sql on top into FS14.mp3.

-- Licence classes. Rows are read by position: 4 name, 5 title, 6 contained classes,
-- 7 icon file (lowercased without its extension it names a drawable), 8 description.
INSERT INTO ZCLASS VALUES (1, 1, 1, 1, 'A', 'Motorrad', 'A1,A2,AM,Mofa', 'A.png', 'Krafträder ohne Leistungsbegrenzung');
INSERT INTO ZCLASS VALUES (2, 1, 1, 2, 'A1', 'Leichtkraftrad', 'AM,Mofa', 'A1.png', 'Krafträder bis 125 cm³ und 11 kW');
INSERT INTO ZCLASS VALUES (3, 1, 1, 3, 'B', 'Pkw', 'AM,L,Mofa', 'B.png', 'Kraftfahrzeuge bis 3.500 kg und acht Fahrgastplätzen');
INSERT INTO ZCLASS VALUES (4, 1, 1, 4, 'C', 'Lkw', 'C1', 'C.png', 'Kraftfahrzeuge über 3.500 kg');
INSERT INTO ZCLASS VALUES (5, 1, 1, 5, 'C1', 'Leichter Lkw', '', 'C1.png', 'Kraftfahrzeuge von 3.500 kg bis 7.500 kg');
INSERT INTO ZCLASS VALUES (6, 1, 1, 6, 'CE', 'Lkw mit Anhänger', 'T', 'CE.png', 'Fahrzeuge der Klasse C mit Anhänger über 750 kg');
INSERT INTO ZCLASS VALUES (7, 1, 1, 7, 'D', 'Bus', 'D1', 'D.png', 'Kraftomnibusse mit mehr als acht Fahrgastplätzen');
INSERT INTO ZCLASS VALUES (8, 1, 1, 8, 'D1', 'Kleinbus', '', 'D1.png', 'Kraftomnibusse bis 16 Fahrgastplätze und 8 m Länge');
INSERT INTO ZCLASS VALUES (9, 1, 1, 9, 'A2', 'Motorrad bis 35 kW', 'A1,AM,Mofa', 'A2.png', 'Krafträder bis 35 kW');
INSERT INTO ZCLASS VALUES (10, 1, 1, 10, 'L', 'Landwirtschaft', 'Mofa', 'L.png', 'Zugmaschinen bis 40 km/h');
INSERT INTO ZCLASS VALUES (11, 1, 1, 11, 'AM', 'Kleinkraftrad', 'Mofa', 'AM.png', 'Kleinkrafträder und Roller bis 45 km/h');
INSERT INTO ZCLASS VALUES (12, 1, 1, 12, 'T', 'Zugmaschine', 'AM,L,Mofa', 'T.png', 'Land- und forstwirtschaftliche Zugmaschinen bis 60 km/h');
INSERT INTO ZCLASS VALUES (13, 1, 1, 13, 'Mofa', 'Mofa', '', 'Mofa.png', 'Fahrräder mit Hilfsmotor bis 25 km/h');

-- Error points allowed per class number, for a first licence (ZISFIRST 1) and an extension (0).
INSERT INTO ZERRORPOINTS VALUES (1, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (1, 10, 0);
INSERT INTO ZERRORPOINTS VALUES (2, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (2, 10, 0);
INSERT INTO ZERRORPOINTS VALUES (3, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (3, 10, 0);
INSERT INTO ZERRORPOINTS VALUES (4, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (4, 10, 0);
INSERT INTO ZERRORPOINTS VALUES (5, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (5, 10, 0);
INSERT INTO ZERRORPOINTS VALUES (6, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (6, 10, 0);
INSERT INTO ZERRORPOINTS VALUES (7, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (7, 10, 0);
INSERT INTO ZERRORPOINTS VALUES (8, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (8, 10, 0);
INSERT INTO ZERRORPOINTS VALUES (9, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (9, 10, 0);
INSERT INTO ZERRORPOINTS VALUES (10, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (10, 10, 0);
INSERT INTO ZERRORPOINTS VALUES (11, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (11, 10, 0);
INSERT INTO ZERRORPOINTS VALUES (12, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (12, 10, 0);
INSERT INTO ZERRORPOINTS VALUES (13, 10, 1);
INSERT INTO ZERRORPOINTS VALUES (13, 10, 0);

-- Theory. ZFORALL 0: base material shown to the classes in ZKLASS; 1: class-specific part.
-- ZTHEMA 1 starts a section; class sections follow the order of the class list.
INSERT INTO ZTHEORIE VALUES (1, 0, 'Gefahrenlehre: Kinder und Radfahrer', '<p>Kinder und Radfahrer verhalten sich oft unerwartet. Fahren Sie <b>vorausschauend</b> und bremsbereit.</p>', 1, '1,2,3,4,5,6,7,8,9,10,11,12,13');
INSERT INTO ZTHEORIE VALUES (2, 0, 'Geschwindigkeit und Anhalteweg', '<p>Reaktionsweg: (Geschwindigkeit : 10) x 3.<br>Bremsweg: (Geschwindigkeit : 10) x (Geschwindigkeit : 10).<br>Anhalteweg = Reaktionsweg + Bremsweg.</p>', 2, '1,2,3,4,5,6,7,8,9,10,11,12,13');
INSERT INTO ZTHEORIE VALUES (3, 0, 'Vorfahrt an Kreuzungen', '<p>Ohne Verkehrszeichen gilt <b>rechts vor links</b>.</p>', 3, '1,2,3,4,5,6,7,8,9,10,11,12,13');
INSERT INTO ZTHEORIE VALUES (4, 0, 'Gefahrzeichen', '<p>Gefahrzeichen sind Dreiecke mit rotem Rand. Sie stehen außerorts 150 bis 250 Meter vor der Gefahrstelle.</p>', 4, '1,2,3,4,5,6,7,8,9,10,11,12,13');
INSERT INTO ZTHEORIE VALUES (5, 0, 'Umweltbewusst fahren', '<p>Früh hochschalten, gleichmäßig fahren und den Motor bei längeren Wartezeiten abstellen.</p>', 5, '1,2,3,4,5,6,7,8,9,10,11,12,13');
INSERT INTO ZTHEORIE VALUES (6, 1, 'Mofa im Straßenverkehr', '<p>Mit der Mofa-Prüfbescheinigung fahren Sie einsitzige Fahrräder mit Hilfsmotor bis 25 km/h. Ein Helm ist Pflicht.</p>', 1, '13');
INSERT INTO ZTHEORIE VALUES (7, 1, 'Kleinkrafträder', '<p>Klasse AM gilt für Kleinkrafträder und Roller bis 45 km/h. Fahren Sie stets mit Licht und Helm.</p>', 1, '11');
INSERT INTO ZTHEORIE VALUES (8, 1, 'Leichtkrafträder', '<p>Klasse A1 gilt für Krafträder bis 125 cm³ und 11 kW. Halten Sie ausreichend Abstand und bleiben Sie sichtbar.</p>', 1, '2');
INSERT INTO ZTHEORIE VALUES (9, 1, 'Kurven sicher fahren', '<p>Bremsen Sie vor der Kurve und blicken Sie in die Richtung, in die Sie fahren wollen. Achten Sie auf Laub und Rollsplitt.</p>', 1, '9');
INSERT INTO ZTHEORIE VALUES (10, 1, 'Schutzkleidung', '<p>Helm, Handschuhe, Stiefel und eine Kombi mit Protektoren schützen bei einem Sturz. Helle Farben machen sichtbar.</p>', 1, '1');
INSERT INTO ZTHEORIE VALUES (11, 1, 'Fahren mit Anhänger', '<p>Mit Anhänger gilt außerorts höchstens <b>80 km/h</b>. Prüfen Sie vor der Fahrt Kupplung, Beleuchtung und Stützlast.</p>', 1, '3');
INSERT INTO ZTHEORIE VALUES (12, 1, 'Kontrollleuchten', '<p>Blaue Leuchten zeigen das Fernlicht, rote Leuchten eine Störung, die Sie sofort beachten müssen.</p>', 2, '3');
INSERT INTO ZTHEORIE VALUES (13, 1, 'Leichte Lkw', '<p>Klasse C1 gilt für Fahrzeuge bis 7.500 kg. Beachten Sie die längeren Bremswege.</p>', 1, '5');
INSERT INTO ZTHEORIE VALUES (14, 1, 'Toter Winkel beim Lkw', '<p>Beim Rechtsabbiegen sind Radfahrer im toten Winkel schwer zu sehen. Nutzen Sie alle Spiegel und fahren Sie langsam.</p>', 1, '4');
INSERT INTO ZTHEORIE VALUES (15, 1, 'Sattelzüge', '<p>Prüfen Sie vor jeder Fahrt die Sattelkupplung und die Bremsleitungen zum Auflieger.</p>', 1, '6');
INSERT INTO ZTHEORIE VALUES (16, 1, 'Kleinbusse', '<p>Klasse D1 gilt für Busse mit höchstens 16 Fahrgastplätzen und 8 Metern Länge.</p>', 1, '8');
INSERT INTO ZTHEORIE VALUES (17, 1, 'Fahrgäste befördern', '<p>Fahren Sie erst an, wenn alle Türen geschlossen sind, und fahren Sie ruhig, damit stehende Fahrgäste nicht stürzen.</p>', 1, '7');
INSERT INTO ZTHEORIE VALUES (18, 1, 'Landwirtschaftliche Fahrzeuge', '<p>Verschmutzungen der Fahrbahn müssen Sie sofort beseitigen. Anbaugeräte sind zu sichern.</p>', 1, '10');
INSERT INTO ZTHEORIE VALUES (19, 1, 'Zugmaschinen bis 60 km/h', '<p>Mit Klasse T fahren Sie land- und forstwirtschaftliche Zugmaschinen bis 60 km/h.</p>', 1, '12');

-- Questions. ZQZG 0 = base material, 1 = class question. ZTYPE lists class numbers.
-- A catalog number ending in -M is a master with {placeholders}; -M-nn rows are its
-- variations (ZOLDID = the master's ZID), ZOLDID is NULL everywhere else.
-- ZANSWER3 NULL: a question with two answers.
-- ZISINPUT 1: ZANSWER1 holds the expected numbers as ^value tokens.
-- ZISVIDEO 1: film WVGA/<catalog with _>.mp4 plus <name>_anfang/_ende pictures in the expansion file.
-- ZIMAGE set: picture gfx/large/<catalog with _>.jpg or .png in the expansion file.
-- ZTIP is stored in the word order Question.descrambleTip reads: in each block of 20
-- words (padded with *), stored word j is shown at place ORDER[j] of that method.
-- 1.1.02-001 tip reads: Kinder können Entfernungen und Geschwindigkeiten noch nicht richtig einschätzen. Rechnen Sie deshalb immer damit, dass sie plötzlich auf die Fahrbahn laufen.
INSERT INTO ZQUESTION VALUES (1, 1, 1, 1, '1.1.02-001', 'T15', ',1,2,3,4,5,6,7,8,9,10,11,12,13,', 0, NULL, 'Womit müssen Sie rechnen, wenn [Kinder] am Fahrbahnrand spielen?', NULL, 'Dass sie plötzlich auf die Fahrbahn laufen', 'Dass sie stets auf den Verkehr achten', 'Dass sie Geschwindigkeiten sicher einschätzen', 1, 0, 0, 4, 'Rechnen noch auf deshalb können nicht immer Sie Fahrbahn sie Entfernungen Kinder plötzlich Geschwindigkeiten dass und einschätzen. die richtig damit, * * * * * * * * * * * laufen. * * * * * * * *', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, 'Häufig falsch beantwortet: Kinder sind unberechenbar.', ',1,', 0);
-- 1.1.07-002 tip reads: Ein Radfahrer am rechten Rand kann jederzeit ausweichen. Fahren Sie langsamer, seien Sie bremsbereit und überholen Sie nur mit ausreichendem Seitenabstand.
INSERT INTO ZQUESTION VALUES (2, 1, 1, 2, '1.1.07-002', 'T15', ',1,2,3,4,5,6,7,8,9,10,11,12,13,', 0, NULL, 'Sie fahren auf einer Landstraße. Wie verhalten Sie sich in dieser Situation?', NULL, 'Ich verringere die Geschwindigkeit', 'Ich bin bremsbereit', 'Ich hupe und überhole zügig', 1, 1, 0, 4, 'Sie kann nur seien Radfahrer jederzeit Sie langsamer, ausreichendem überholen am Ein Sie Rand und rechten Fahren mit ausweichen. bremsbereit * * * * * * * * * * * Seitenabstand. * * * * * * * *', 'gfx/normal/1_1_07_002.jpg', 0, 0, 1, NULL, NULL, NULL, NULL, NULL, ',1,', 1);
-- 1.2.03-003-M tip reads: Faustformel für den Reaktionsweg: Geschwindigkeit in km/h durch zehn teilen und mit drei malnehmen. Bei {50} km/h sind das {15} Meter.
INSERT INTO ZQUESTION VALUES (3, 1, 1, 3, '1.2.03-003-M', 'T15', ',1,2,3,4,5,6,7,8,9,10,11,12,13,', 0, NULL, 'Sie fahren mit {50} km/h. Wie lang ist nach der Faustformel der Reaktionsweg?', NULL, '{15} m', '{25} m', '{5} m', 1, 0, 0, 3, 'teilen in sind mit für km/h drei und {15} {50} den Faustformel km/h Geschwindigkeit Bei Reaktionsweg: zehn das durch malnehmen. * * * * * * * * * * * Meter. * * * * * * * *', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',2,', 0);
-- 1.2.03-003-M-01 tip reads: Faustformel für den Reaktionsweg: Geschwindigkeit in km/h durch zehn teilen und mit drei malnehmen. Bei {70} km/h sind das {21} Meter.
INSERT INTO ZQUESTION VALUES (4, 1, 1, 4, '1.2.03-003-M-01', 'T15', ',1,2,3,4,5,6,7,8,9,10,11,12,13,', 0, 3, 'Sie fahren mit {70} km/h. Wie lang ist nach der Faustformel der Reaktionsweg?', NULL, '{35} m', '{21} m', '{7} m', 0, 1, 0, 3, 'teilen in sind mit für km/h drei und {21} {70} den Faustformel km/h Geschwindigkeit Bei Reaktionsweg: zehn das durch malnehmen. * * * * * * * * * * * Meter. * * * * * * * *', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',2,', 0);
-- 1.2.03-003-M-02 tip reads: Faustformel für den Reaktionsweg: Geschwindigkeit in km/h durch zehn teilen und mit drei malnehmen. Bei {100} km/h sind das {30} Meter.
INSERT INTO ZQUESTION VALUES (5, 1, 1, 5, '1.2.03-003-M-02', 'T15', ',1,2,3,4,5,6,7,8,9,10,11,12,13,', 0, 3, 'Sie fahren mit {100} km/h. Wie lang ist nach der Faustformel der Reaktionsweg?', NULL, '{10} m', '{50} m', '{30} m', 0, 0, 1, 3, 'teilen in sind mit für km/h drei und {30} {100} den Faustformel km/h Geschwindigkeit Bei Reaktionsweg: zehn das durch malnehmen. * * * * * * * * * * * Meter. * * * * * * * *', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',2,', 0);
-- 1.3.01-006 tip reads: Ohne Verkehrszeichen gilt rechts vor links. Sie warten auf den Pkw von rechts, der Radfahrer von links wartet auf Sie.
INSERT INTO ZQUESTION VALUES (6, 1, 1, 6, '1.3.01-006', 'T15', ',1,2,3,4,5,6,7,8,9,10,11,12,13,', 0, NULL, 'Sie wollen an dieser Kreuzung geradeaus fahren. Wie verhalten Sie sich?', 'An der Kreuzung stehen keine Verkehrszeichen.', 'Ich lasse den Pkw von rechts zuerst fahren', 'Der Pkw von rechts muss mich durchfahren lassen', 'Der Radfahrer von links muss mich durchfahren lassen', 1, 0, 1, 5, 'den links. wartet von Verkehrszeichen Sie rechts, Pkw Sie. von gilt Ohne links vor Radfahrer rechts auf auf warten der', 'gfx/normal/1_3_01_006.png', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',3,', 0);
-- 1.4.40-007 tip reads: Dreieckige Zeichen mit rotem Rand sind Gefahrzeichen. Sie stehen außerorts etwa 150 bis 250 Meter vor der Gefahrstelle.
INSERT INTO ZQUESTION VALUES (7, 1, 1, 7, '1.4.40-007', 'T15', ',1,2,3,4,5,6,7,8,9,10,11,12,13,', 0, NULL, 'Was kündigt dieses Verkehrszeichen an?', NULL, 'Eine Gefahrstelle', 'Ein Halteverbot', 'Eine Vorfahrtstraße', 1, 0, 0, 3, 'außerorts sind Gefahrstelle. 150 Zeichen Gefahrzeichen. bis etwa * vor mit Dreieckige der Rand Meter rotem stehen * Sie 250', 'gfx/normal/1_4_40_007.png', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',4,', 0);
-- 1.2.04-008 tip reads: Faustformel für den Bremsweg: Geschwindigkeit durch zehn, das Ergebnis mit sich selbst malnehmen. Bei 100 km/h sind das 100 Meter.
INSERT INTO ZQUESTION VALUES (8, 1, 1, 8, '1.2.04-008', 'T15', ',1,2,3,4,5,6,7,8,9,10,11,12,13,', 0, NULL, 'Sie fahren mit 100 km/h. Wie lang ist nach der Faustformel der Bremsweg bei einer normalen Bremsung?', NULL, '^100 m', NULL, NULL, 0, 0, 0, 3, 'mit durch das selbst für zehn, malnehmen. sich Meter. km/h den Faustformel sind Geschwindigkeit 100 Bremsweg: Ergebnis 100 das Bei', NULL, 0, 1, 0, NULL, NULL, NULL, NULL, NULL, ',2,', 0);
-- 1.5.01-009 tip reads: Niedrige Drehzahlen, gleichmäßiges Fahren und wenig Gewicht senken den Verbrauch und schonen die Umwelt.
INSERT INTO ZQUESTION VALUES (9, 1, 1, 9, '1.5.01-009', 'T15', ',1,2,3,4,5,6,7,8,9,10,11,12,13,', 0, NULL, 'Wie können Sie Kraftstoff sparen?', NULL, 'Frühzeitig hochschalten', 'Vorausschauend fahren', 'Unnötige Lasten aus dem Fahrzeug nehmen', 1, 1, 1, 3, 'Verbrauch wenig * schonen Drehzahlen, Gewicht die und * * gleichmäßiges Niedrige * und * Fahren den * senken Umwelt.', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',5,', 0);
-- 2.1.07-101 tip reads: Wo ein Ball rollt, ist ein Kind meist nicht weit. Bremsen Sie sofort ab und rechnen Sie damit, dass es dem Ball ohne Rücksicht nachläuft.
INSERT INTO ZQUESTION VALUES (11, 1, 1, 11, '2.1.07-101', 'T15', ',3,', 1, NULL, 'Womit müssen Sie in dieser Situation rechnen?', NULL, 'Dass der Ball auf die Fahrbahn rollt', 'Dass ein Kind dem Ball nachläuft', 'Dass der Gegenverkehr mir ausweicht', 1, 1, 0, 5, 'weit. ein damit, Sie ein Kind sofort Bremsen es rechnen Ball Wo Sie ist und rollt, nicht dass meist ab * * * * Ball * * * * * ohne dem * nachläuft. * Rücksicht * * * *', 'gfx/normal/2_1_07_101.jpg', 0, 0, 1, NULL, NULL, NULL, NULL, NULL, ',11,', 0);
-- 2.2.03-102 tip reads: Mit Anhänger dürfen Sie außerorts höchstens 80 km/h fahren. Innerorts gilt wie für alle Fahrzeuge 50 km/h.
INSERT INTO ZQUESTION VALUES (12, 1, 1, 12, '2.2.03-102', 'T15', ',3,', 1, NULL, 'Welche Höchstgeschwindigkeiten gelten für einen Pkw mit Anhänger?', NULL, 'außerorts ^80 km/h, innerorts ^50 km/h', NULL, NULL, 0, 0, 0, 3, 'Innerorts höchstens * wie Anhänger 80 für gilt * 50 dürfen Mit km/h. außerorts Fahrzeuge Sie fahren. * km/h alle', NULL, 0, 1, 0, NULL, NULL, NULL, NULL, NULL, ',11,', 0);
-- 2.5.01-103 tip reads: Die blaue Kontrollleuchte zeigt das Fernlicht. Blenden Sie bei Gegenverkehr rechtzeitig ab.
INSERT INTO ZQUESTION VALUES (13, 1, 1, 13, '2.5.01-103', 'T15', ',3,', 1, NULL, 'Was zeigt diese Kontrollleuchte an?', NULL, 'Das Fernlicht ist eingeschaltet', 'Die Nebelschlussleuchte ist eingeschaltet', 'Der Tempomat ist eingeschaltet', 1, 0, 0, 2, 'Gegenverkehr Fernlicht. * ab. blaue Blenden * rechtzeitig * * Kontrollleuchte Die * das * zeigt bei * Sie *', 'gfx/normal/2_5_01_103.jpg', 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',12,', 0);
-- 2.2.05-104 tip reads: Beim Rückwärtsfahren dürfen Sie niemanden gefährden. Fahren Sie langsam, schauen Sie sich um und lassen Sie sich im Zweifel einweisen.
INSERT INTO ZQUESTION VALUES (14, 1, 1, 14, '2.2.05-104', 'T15', ',3,', 1, NULL, 'Was müssen Sie beim Rückwärtsfahren beachten?', NULL, 'Langsam fahren', 'Auf Fußgänger hinter dem Fahrzeug achten', 'Mich notfalls einweisen lassen', 1, 1, 1, 4, 'schauen gefährden. im sich Rückwärtsfahren Fahren um Sie einweisen. Sie dürfen Beim sich niemanden lassen Sie langsam, Zweifel Sie und', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, 'Gilt auch beim Ausparken.', ',11,', 0);
-- 2.2.17-201 tip reads: Schutzkleidung mit Protektoren mindert Verletzungen, helle Farben machen Sie für andere früher sichtbar.
INSERT INTO ZQUESTION VALUES (21, 1, 1, 21, '2.2.17-201', 'T15', ',1,', 1, NULL, 'Welche Kleidung ist beim Motorradfahren sinnvoll?', NULL, 'Schutzkleidung mit Protektoren', 'Helle, auffällige Farben', 'Kurze Hose bei warmem Wetter', 1, 1, 0, 3, 'für helle * früher mit Farben sichtbar. andere * * Protektoren Schutzkleidung * Verletzungen, * mindert Sie * machen *', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',10,', 0);
-- 2.2.17-202 tip reads: Leichtkrafträder dürfen die Autobahn benutzen, wenn sie schneller als 60 km/h fahren können.
INSERT INTO ZQUESTION VALUES (22, 1, 1, 22, '2.2.17-202', 'T15', ',2,', 1, NULL, 'Wie schnell dürfen Sie mit einem Leichtkraftrad auf der Autobahn fahren?', NULL, 'So schnell, wie es die Bauart zulässt und keine Begrenzung gilt', 'Höchstens 60 km/h', 'Die Autobahn ist verboten', 1, 0, 0, 3, '60 wenn * fahren dürfen sie können. km/h * * die Leichtkrafträder * benutzen, * Autobahn als * schneller *', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',8,', 0);
-- 2.2.17-209 tip reads: Laub, Rollsplitt und Bremsen in Schräglage verringern die Haftung der Reifen. Bremsen Sie vor der Kurve.
INSERT INTO ZQUESTION VALUES (23, 1, 1, 23, '2.2.17-209', 'T15', ',9,', 1, NULL, 'Wann ist beim Motorrad die Gefahr eines Sturzes in Kurven besonders groß?', NULL, 'Bei Laub oder Rollsplitt auf der Fahrbahn', 'Bei trockener, griffiger Fahrbahn', 'Beim Bremsen in Schräglage', 1, 0, 1, 4, 'der Schräglage * Bremsen Rollsplitt verringern Sie Reifen. * Kurve. und Laub, * in der Bremsen Haftung * die vor', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',9,', 0);
-- 2.2.17-211 tip reads: Kleinkrafträder der Klasse AM dürfen bauartbedingt nicht schneller als 45 km/h fahren.
INSERT INTO ZQUESTION VALUES (24, 1, 1, 24, '2.2.17-211', 'T15', ',11,', 1, NULL, 'Wie hoch ist die bauartbedingte Höchstgeschwindigkeit eines Kleinkraftrads?', NULL, '45 km/h', '25 km/h', '80 km/h', 1, 0, 0, 2, '45 bauartbedingt * fahren. der nicht * km/h * * Klasse Kleinkrafträder * dürfen * AM als * schneller *', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',7,', 0);
-- 2.2.17-213 tip reads: Mofas fahren auf der Fahrbahn. Radwege sind nur erlaubt, wenn ein Zusatzzeichen sie freigibt.
INSERT INTO ZQUESTION VALUES (25, 1, 1, 25, '2.2.17-213', 'T15', ',13,', 1, NULL, 'Wo dürfen Sie mit einem Mofa innerorts fahren?', NULL, 'Auf der Fahrbahn', 'Auf dem Gehweg', 'Auf einem Radweg mit Zusatzzeichen Mofas frei', 1, 0, 1, 3, 'wenn Radwege * Zusatzzeichen fahren sind sie ein * * auf Mofas * Fahrbahn. * der erlaubt, * nur freigibt.', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',6,', 0);
-- 2.2.34-204 tip reads: Beim Rechtsabbiegen verschwinden Radfahrer leicht im toten Winkel. Nutzen Sie alle Spiegel und fahren Sie Schrittgeschwindigkeit.
INSERT INTO ZQUESTION VALUES (26, 1, 1, 26, '2.2.34-204', 'T15', ',4,', 1, NULL, 'Was müssen Sie beim Abbiegen mit einem Lkw beachten?', NULL, 'Den toten Winkel rechts', 'Radfahrer neben dem Fahrzeug', 'Nur den Gegenverkehr', 1, 1, 0, 5, 'Sie im * Spiegel Rechtsabbiegen toten und alle * Schrittgeschwindigkeit. verschwinden Beim * leicht Sie Radfahrer Nutzen * Winkel. fahren', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',14,', 0);
-- 2.2.34-205 tip reads: Klasse C1 gilt für Fahrzeuge über 3.500 kg bis 7.500 kg zulässige Gesamtmasse.
INSERT INTO ZQUESTION VALUES (27, 1, 1, 27, '2.2.34-205', 'T15', ',5,', 1, NULL, 'Bis zu welcher zulässigen Gesamtmasse dürfen Sie mit Klasse C1 fahren?', NULL, '7.500 kg', '3.500 kg', '12.000 kg', 1, 0, 0, 3, '7.500 über * zulässige C1 3.500 Gesamtmasse. kg * * gilt Klasse * Fahrzeuge * für bis * kg *', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',13,', 0);
-- 2.2.35-206 tip reads: Eine offene Sattelkupplung oder lose Bremsleitungen können den Auflieger abreißen lassen. Prüfen Sie beides vor jeder Fahrt.
INSERT INTO ZQUESTION VALUES (28, 1, 1, 28, '2.2.35-206', 'T15', ',6,', 1, NULL, 'Was prüfen Sie vor der Fahrt an einem Sattelzug?', NULL, 'Die Verriegelung der Sattelkupplung', 'Die Verbindung der Bremsleitungen', 'Den Füllstand der Scheibenwaschanlage zuerst', 1, 1, 0, 4, 'abreißen Bremsleitungen * Prüfen offene können Sie lassen. * jeder Sattelkupplung Eine Fahrt. lose vor oder Auflieger * den beides', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',15,', 0);
-- 2.2.37-207 tip reads: Fahren Sie erst an, wenn alle Türen geschlossen sind. Stehende Fahrgäste sollten sich festhalten können.
INSERT INTO ZQUESTION VALUES (29, 1, 1, 29, '2.2.37-207', 'T15', ',7,', 1, NULL, 'Wann dürfen Sie mit einem Kraftomnibus an einer Haltestelle anfahren?', NULL, 'Wenn die Türen geschlossen sind', 'Sobald alle Fahrgäste eingestiegen sind, auch mit offener Tür', 'Wenn der Fahrplan es verlangt', 1, 0, 0, 4, 'Stehende alle * sollten Sie Türen sich Fahrgäste * * erst Fahren * wenn können. an, sind. * geschlossen festhalten', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',17,', 0);
-- 2.2.37-208 tip reads: Klasse D1 gilt für Kraftomnibusse mit höchstens 16 Plätzen für Fahrgäste und höchstens 8 Metern Länge.
INSERT INTO ZQUESTION VALUES (30, 1, 1, 30, '2.2.37-208', 'T15', ',8,', 1, NULL, 'Wie viele Fahrgastplätze darf ein Fahrzeug der Klasse D1 höchstens haben?', NULL, '16', '8', '24', 1, 0, 0, 3, 'für mit * und D1 höchstens höchstens Fahrgäste * Länge. gilt Klasse * Kraftomnibusse Metern für Plätzen * 16 8', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',16,', 0);
-- 2.2.39-210 tip reads: Erde auf der Fahrbahn ist gefährlich glatt. Beseitigen Sie sie sofort und sichern Sie Anbaugeräte gegen Herabfallen.
INSERT INTO ZQUESTION VALUES (31, 1, 1, 31, '2.2.39-210', 'T15', ',10,', 1, NULL, 'Was müssen Sie beim Fahren mit einem Traktor auf der Straße beachten?', NULL, 'Verschmutzungen der Fahrbahn beseitigen', 'Anbaugeräte sichern und kennzeichnen', 'Die Beleuchtung ausschalten', 1, 1, 0, 3, 'sie gefährlich * und auf glatt. sichern sofort * gegen der Erde Herabfallen. ist Anbaugeräte Fahrbahn Sie * Beseitigen Sie', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',18,', 0);
-- 2.2.39-212 tip reads: Mit Klasse T dürfen Sie land- und forstwirtschaftliche Zugmaschinen bis 60 km/h fahren.
INSERT INTO ZQUESTION VALUES (32, 1, 1, 32, '2.2.39-212', 'T15', ',12,', 1, NULL, 'Wie schnell darf eine Zugmaschine der Klasse T höchstens fahren?', NULL, '60 km/h', '40 km/h', NULL, 1, 0, 0, 2, 'bis land- * km/h Klasse und fahren. 60 * * T Mit * Sie * dürfen Zugmaschinen * forstwirtschaftliche *', NULL, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, ',19,', 0);

-- Exam sheets: two per class and group (1 = first licence, 2 = extension). ZCOMBINATION
-- lists the ZIDs; the base part is taken from the first class's sheet only.
INSERT INTO ZTEST VALUES (1, 'Mofa', 1, 'T15', '1', '1,2,3,6,7,8,9,25');
INSERT INTO ZTEST VALUES (2, 'Mofa', 1, 'T15', '2', '1,2,4,6,7,8,9,25');
INSERT INTO ZTEST VALUES (3, 'Mofa', 2, 'T15', '3', '2,3,7,25');
INSERT INTO ZTEST VALUES (4, 'Mofa', 2, 'T15', '4', '1,5,8,25');
INSERT INTO ZTEST VALUES (5, 'AM', 1, 'T15', '5', '1,2,3,6,7,8,9,24');
INSERT INTO ZTEST VALUES (6, 'AM', 1, 'T15', '6', '1,2,4,6,7,8,9,24');
INSERT INTO ZTEST VALUES (7, 'AM', 2, 'T15', '7', '2,3,7,24');
INSERT INTO ZTEST VALUES (8, 'AM', 2, 'T15', '8', '1,5,8,24');
INSERT INTO ZTEST VALUES (9, 'A1', 1, 'T15', '9', '1,2,3,6,7,8,9,22');
INSERT INTO ZTEST VALUES (10, 'A1', 1, 'T15', '10', '1,2,4,6,7,8,9,22');
INSERT INTO ZTEST VALUES (11, 'A1', 2, 'T15', '11', '2,3,7,22');
INSERT INTO ZTEST VALUES (12, 'A1', 2, 'T15', '12', '1,5,8,22');
INSERT INTO ZTEST VALUES (13, 'A2', 1, 'T15', '13', '1,2,3,6,7,8,9,23');
INSERT INTO ZTEST VALUES (14, 'A2', 1, 'T15', '14', '1,2,4,6,7,8,9,23');
INSERT INTO ZTEST VALUES (15, 'A2', 2, 'T15', '15', '2,3,7,23');
INSERT INTO ZTEST VALUES (16, 'A2', 2, 'T15', '16', '1,5,8,23');
INSERT INTO ZTEST VALUES (17, 'A', 1, 'T15', '17', '1,2,3,6,7,8,9,21');
INSERT INTO ZTEST VALUES (18, 'A', 1, 'T15', '18', '1,2,4,6,7,8,9,21');
INSERT INTO ZTEST VALUES (19, 'A', 2, 'T15', '19', '2,3,7,21');
INSERT INTO ZTEST VALUES (20, 'A', 2, 'T15', '20', '1,5,8,21');
INSERT INTO ZTEST VALUES (21, 'B', 1, 'T15', '21', '1,2,3,6,7,8,9,11,12,13,14');
INSERT INTO ZTEST VALUES (22, 'B', 1, 'T15', '22', '1,2,4,6,7,8,9,11,12,14');
INSERT INTO ZTEST VALUES (23, 'B', 2, 'T15', '23', '2,3,7,11,13');
INSERT INTO ZTEST VALUES (24, 'B', 2, 'T15', '24', '1,5,8,12,14');
INSERT INTO ZTEST VALUES (25, 'C1', 1, 'T15', '25', '1,2,3,6,7,8,9,27');
INSERT INTO ZTEST VALUES (26, 'C1', 1, 'T15', '26', '1,2,4,6,7,8,9,27');
INSERT INTO ZTEST VALUES (27, 'C1', 2, 'T15', '27', '2,3,7,27');
INSERT INTO ZTEST VALUES (28, 'C1', 2, 'T15', '28', '1,5,8,27');
INSERT INTO ZTEST VALUES (29, 'C', 1, 'T15', '29', '1,2,3,6,7,8,9,26');
INSERT INTO ZTEST VALUES (30, 'C', 1, 'T15', '30', '1,2,4,6,7,8,9,26');
INSERT INTO ZTEST VALUES (31, 'C', 2, 'T15', '31', '2,3,7,26');
INSERT INTO ZTEST VALUES (32, 'C', 2, 'T15', '32', '1,5,8,26');
INSERT INTO ZTEST VALUES (33, 'CE', 1, 'T15', '33', '1,2,3,6,7,8,9,28');
INSERT INTO ZTEST VALUES (34, 'CE', 1, 'T15', '34', '1,2,4,6,7,8,9,28');
INSERT INTO ZTEST VALUES (35, 'CE', 2, 'T15', '35', '2,3,7,28');
INSERT INTO ZTEST VALUES (36, 'CE', 2, 'T15', '36', '1,5,8,28');
INSERT INTO ZTEST VALUES (37, 'D1', 1, 'T15', '37', '1,2,3,6,7,8,9,30');
INSERT INTO ZTEST VALUES (38, 'D1', 1, 'T15', '38', '1,2,4,6,7,8,9,30');
INSERT INTO ZTEST VALUES (39, 'D1', 2, 'T15', '39', '2,3,7,30');
INSERT INTO ZTEST VALUES (40, 'D1', 2, 'T15', '40', '1,5,8,30');
INSERT INTO ZTEST VALUES (41, 'D', 1, 'T15', '41', '1,2,3,6,7,8,9,29');
INSERT INTO ZTEST VALUES (42, 'D', 1, 'T15', '42', '1,2,4,6,7,8,9,29');
INSERT INTO ZTEST VALUES (43, 'D', 2, 'T15', '43', '2,3,7,29');
INSERT INTO ZTEST VALUES (44, 'D', 2, 'T15', '44', '1,5,8,29');
INSERT INTO ZTEST VALUES (45, 'L', 1, 'T15', '45', '1,2,3,6,7,8,9,31');
INSERT INTO ZTEST VALUES (46, 'L', 1, 'T15', '46', '1,2,4,6,7,8,9,31');
INSERT INTO ZTEST VALUES (47, 'L', 2, 'T15', '47', '2,3,7,31');
INSERT INTO ZTEST VALUES (48, 'L', 2, 'T15', '48', '1,5,8,31');
INSERT INTO ZTEST VALUES (49, 'T', 1, 'T15', '49', '1,2,3,6,7,8,9,32');
INSERT INTO ZTEST VALUES (50, 'T', 1, 'T15', '50', '1,2,4,6,7,8,9,32');
INSERT INTO ZTEST VALUES (51, 'T', 2, 'T15', '51', '2,3,7,32');
INSERT INTO ZTEST VALUES (52, 'T', 2, 'T15', '52', '1,5,8,32');
