-- The wallet's version-2 schema, run by DemoStore.onCreate on a new install.
CREATE TABLE reward_batches (
  id TEXT PRIMARY KEY,
  owner_id TEXT NOT NULL,
  name TEXT NOT NULL,
  state TEXT NOT NULL,
  reward_paise INTEGER NOT NULL,
  created_at TEXT NOT NULL
);
CREATE TABLE reward_pipes (
  code TEXT PRIMARY KEY,
  batch_id TEXT NOT NULL REFERENCES reward_batches(id)
);
CREATE TABLE reward_claims (
  id TEXT PRIMARY KEY,
  owner_id TEXT NOT NULL,
  code TEXT NOT NULL UNIQUE REFERENCES reward_pipes(code),
  reward_paise INTEGER NOT NULL,
  created_at TEXT NOT NULL
);
CREATE TABLE reward_payout_requests (
  id TEXT PRIMARY KEY,
  owner_id TEXT NOT NULL,
  amount_paise INTEGER NOT NULL,
  state TEXT NOT NULL,
  created_at TEXT NOT NULL,
  recipient_name TEXT NOT NULL DEFAULT '',
  recipient_mobile TEXT NOT NULL DEFAULT '',
  payout_method TEXT NOT NULL DEFAULT '',
  upi_id TEXT NOT NULL DEFAULT '',
  bank_account TEXT NOT NULL DEFAULT '',
  ifsc TEXT NOT NULL DEFAULT '',
  payment_reference TEXT,
  approved_at TEXT,
  paid_at TEXT,
  rejection_reason TEXT
);
