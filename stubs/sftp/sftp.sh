#!/usr/bin/env bash
# Stand-in for the SFTP host of the submission servers (APTSubmissionServerImpl through SFTPClient:
# host "localhost", port 22, user newprop, public-key login, ~/.ssh/known_hosts): Debian's
# openssh-server on 127.0.0.1:22. Run as root; safe to run again. It installs the package when
# missing, creates the user newprop with the upload folders of the eight submission servers, makes
# the key pair SFTPClient reads (ssh.private.key/ssh.public.key, by default ~/.ssh/id_rsa of the
# user running the server) and lets it log in as newprop, starts sshd, and puts its host keys in
# ~/.ssh/known_hosts under "localhost".
set -e
if [ ! -x /usr/sbin/sshd ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server >/dev/null
fi

# The user and its upload folders (relative to its home, as the servers name them).
id newprop >/dev/null 2>&1 || useradd -m -p '*' -s /bin/sh newprop
HOME_NP=$(getent passwd newprop | cut -d: -f6)
for d in hst/phase1/test hst/phase2/test jwst/phase1/test jwst/phase2/test; do
  mkdir -p "$HOME_NP/submissions/$d"
done
chown -R newprop:newprop "$HOME_NP/submissions"

# The key pair of the server's user, authorised for newprop.
KEY=$HOME/.ssh/id_rsa
mkdir -p "$HOME/.ssh" && chmod 700 "$HOME/.ssh"
[ -f "$KEY" ] || ssh-keygen -q -t rsa -b 3072 -m PEM -N "" -f "$KEY"
install -d -m 700 -o newprop -g newprop "$HOME_NP/.ssh"
AUTH="$HOME_NP/.ssh/authorized_keys"
grep -qsF "$(cut -d' ' -f2 "$KEY.pub")" "$AUTH" || cat "$KEY.pub" >> "$AUTH"
chown newprop:newprop "$AUTH" && chmod 600 "$AUTH"

# sshd on loopback.
ssh-keygen -A >/dev/null
mkdir -p /run/sshd
up() { (exec 3<>/dev/tcp/127.0.0.1/22) 2>/dev/null; }
if ! up; then
  /usr/sbin/sshd -o ListenAddress=127.0.0.1 -o Port=22 -o PasswordAuthentication=no
  for i in $(seq 1 20); do up && break; sleep 0.25; done
fi

# The host keys, as SFTPClient's known_hosts names the host.
KNOWN="$HOME/.ssh/known_hosts"
if ! ssh-keygen -F localhost -f "$KNOWN" >/dev/null 2>&1; then
  ssh-keyscan -p 22 localhost 2>/dev/null >> "$KNOWN"
fi
echo "SFTP stand-in running on 127.0.0.1:22 (user newprop, home $HOME_NP)"
