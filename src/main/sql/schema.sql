-- Tables of the question database. The app copies the asset FS<set>.mp3 (this SQLite file) to
-- its database FS3 and creates no table itself, so the stats tables ship empty here.
-- TestDatabaseHelper reads some columns by position: ZQUESTION's fourth column (index 3) is ZID,
-- ZCLASS columns 4 to 8 follow the comments below. Z_PK, Z_ENT and Z_OPT only hold those places.

CREATE TABLE ZQUESTION (
	Z_PK INTEGER PRIMARY KEY,
	Z_ENT INTEGER,
	Z_OPT INTEGER,
	ZID INTEGER,                  -- index 3, the question id
	ZFRAGENKATALOG TEXT NOT NULL, -- catalog number d.d.dd-ddd, -M master, -M-nn variation
	ZSETNAME TEXT,                -- T15 or T14
	ZTYPE TEXT NOT NULL,          -- class numbers wrapped in commas, e.g. ,3,
	ZQZG INTEGER,                 -- 0 base material, 1 class question
	ZOLDID INTEGER,               -- master's ZID for a variation, else NULL
	ZQUESTION TEXT,
	ZPRETEXT TEXT,
	ZANSWER1 TEXT,
	ZANSWER2 TEXT,
	ZANSWER3 TEXT,
	ZVALID1 INTEGER,
	ZVALID2 INTEGER,
	ZVALID3 INTEGER,
	ZPOINTS INTEGER,              -- error points
	ZTIP TEXT NOT NULL,           -- explanation, words in stored order
	ZIMAGE TEXT,                  -- set when the question has a picture
	ZISHTML INTEGER,
	ZISINPUT INTEGER,
	ZISVIDEO INTEGER,
	ZANSWER1IMAGE TEXT,
	ZANSWER2IMAGE TEXT,
	ZANSWER3IMAGE TEXT,
	ZQUESTIONIMAGE TEXT,
	ZKOMMENTAR TEXT,
	ZTHEORIETHEMA TEXT,           -- ZTHEORIE ids wrapped in commas, e.g. ,2,
	ZUPDATED INTEGER              -- 1 when the question's media changed against the previous set
);

CREATE TABLE ZCLASS (
	Z_PK INTEGER PRIMARY KEY,
	Z_ENT INTEGER,
	Z_OPT INTEGER,
	ZNUMBER INTEGER,              -- class number as in ZTYPE
	ZNAME TEXT,                   -- 4: class name
	ZTITLE TEXT,                  -- 5: title
	ZCONTAINS TEXT,               -- 6: names of the classes it contains, comma list
	ZIMAGE TEXT,                  -- 7: icon file name
	ZDESCRIPTION TEXT             -- 8: description
);

CREATE TABLE ZTEST (
	ZID INTEGER,
	ZKLASS TEXT,                  -- class name
	ZERSTEODERERWEITERUNG INTEGER, -- 1 first licence, 2 extension
	ZSETNAME TEXT,
	ZTNO TEXT,                    -- sheet number shown in the exam
	ZCOMBINATION TEXT             -- ZQUESTION ids, comma list
);

CREATE TABLE ZERRORPOINTS (
	ZTESTCLASS INTEGER,           -- ZCLASS.ZNUMBER
	ZERRORPOINTSALLOWED INTEGER,
	ZISFIRST INTEGER              -- 1 first licence, 0 extension
);

CREATE TABLE ZTHEORIE (
	ZID INTEGER,
	ZFORALL INTEGER,              -- 0 base material, 1 class-specific
	ZTITLE TEXT,
	ZCONTENT TEXT,                -- HTML
	ZTHEMA INTEGER,               -- theme number, 1 starts a section
	ZKLASS TEXT NOT NULL          -- class numbers, comma list
);

-- Learning and exam statistics, written by the app and kept when the question tables change.
CREATE TABLE ZQUESTIONSTATS (
	ZQUESTION INTEGER,            -- ZQUESTION.ZID
	ZRIGHTCOUNT INTEGER,
	ZWRONGCOUNT INTEGER,
	ZDIFFICULT INTEGER,
	ZLASTRESULT INTEGER           -- 1 right, 0 wrong, NULL not answered
);

CREATE TABLE ZTESTSTATS (
	ZTEST INTEGER,                -- ZTEST.ZID
	ZBASICERRORPOINTS INTEGER,
	ZTOTALBASICPOINTS INTEGER,
	ZEXTENDEDERRORPOINTS INTEGER,
	ZTOTALCLASSPOINTS INTEGER,
	ZRESULT INTEGER,              -- 1 passed, 0 failed
	ZTIMESTAMP TEXT               -- ddMMyyyyHHmmss
);

-- TestDatabaseHelper.DATABASE_VERSION: a lower number makes the app replace the question tables.
PRAGMA user_version = 5177;
