-- Brings a version-1 wallet to version 2: payouts gain their recipient and their approval, payment
-- and rejection details. Rows from version 1 keep empty recipients.
ALTER TABLE reward_payout_requests ADD COLUMN recipient_name TEXT NOT NULL DEFAULT '';
ALTER TABLE reward_payout_requests ADD COLUMN recipient_mobile TEXT NOT NULL DEFAULT '';
ALTER TABLE reward_payout_requests ADD COLUMN payout_method TEXT NOT NULL DEFAULT '';
ALTER TABLE reward_payout_requests ADD COLUMN upi_id TEXT NOT NULL DEFAULT '';
ALTER TABLE reward_payout_requests ADD COLUMN bank_account TEXT NOT NULL DEFAULT '';
ALTER TABLE reward_payout_requests ADD COLUMN ifsc TEXT NOT NULL DEFAULT '';
ALTER TABLE reward_payout_requests ADD COLUMN payment_reference TEXT;
ALTER TABLE reward_payout_requests ADD COLUMN approved_at TEXT;
ALTER TABLE reward_payout_requests ADD COLUMN paid_at TEXT;
ALTER TABLE reward_payout_requests ADD COLUMN rejection_reason TEXT;
