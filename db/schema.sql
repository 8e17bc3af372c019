-- Tables of umls_2004aa that umlsmap reads and writes.

-- UMLS atoms: read by MrconsoMapLoader, and by Mapper for relevance scores.
CREATE TABLE IF NOT EXISTS mrconso (
  cui CHAR(8) NOT NULL,
  lui CHAR(8) NOT NULL,
  str VARCHAR(500) NOT NULL,
  suppress CHAR(1),
  KEY (cui)
);

-- Four rows an atom (trans: orig, norm, stop, stem), filled by MrconsoMapLoader.
-- dsg_suppress (c, cw or pw) is set with the data; Mapper's suppression levels filter on it.
CREATE TABLE IF NOT EXISTS mrconso_map (
  cui CHAR(8) NOT NULL,
  str VARCHAR(500) NOT NULL,
  trans VARCHAR(4) NOT NULL,
  lui CHAR(8) NOT NULL,
  suppress CHAR(1),
  dsg_suppress VARCHAR(2),
  UNIQUE KEY (str, trans, cui, lui)
);

CREATE TABLE IF NOT EXISTS cui_names (
  cui CHAR(8) NOT NULL PRIMARY KEY,
  umls_pref_name VARCHAR(500) NOT NULL
);

-- Semantic types: tui and sty from UMLS, dsg_tui and dsg_sty the custom ones.
CREATE TABLE IF NOT EXISTS mrsty (
  cui CHAR(8) NOT NULL,
  tui CHAR(4),
  sty VARCHAR(100),
  dsg_tui CHAR(4),
  dsg_sty VARCHAR(100),
  KEY (cui)
);
