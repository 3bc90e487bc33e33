-- The tables of AuthDaoInRDS: passwords in auth, sessions in auth_sessions.
CREATE TABLE IF NOT EXISTS auth (
	username VARCHAR(255) NOT NULL,
	password_salt VARCHAR(255) NOT NULL,
	password_hash VARCHAR(255) NOT NULL,
	last_active_at TIMESTAMP WITH TIME ZONE
);

CREATE TABLE IF NOT EXISTS auth_sessions (
	user_session_id VARCHAR(255) PRIMARY KEY,
	username VARCHAR(255) NOT NULL,
	created_at TIMESTAMP WITH TIME ZONE NOT NULL,
	updated_at TIMESTAMP WITH TIME ZONE NOT NULL,
	expires_at TIMESTAMP WITH TIME ZONE NOT NULL,
	expired_at TIMESTAMP WITH TIME ZONE
);
