# Shared by the head-unit stand-in's commands (stubs/headunit/bin): the state files they read and
# change, under $HEADUNIT_ROOT/state (their format is described at the top of stubs/stub/AdbDevice.java).
ROOT=${HEADUNIT_ROOT:?HEADUNIT_ROOT is not set}
STATE=$ROOT/state
touch "$STATE/users" "$STATE/packages" "$STATE/package-users" "$STATE/props"

current_user() { local u; u=$(tr -d ' \r\n' 2>/dev/null < "$STATE/current-user"); echo "${u:-0}"; }
prop() { awk -v k="$1" 'index($0, k "=") == 1 { print substr($0, length(k) + 2); exit }' "$STATE/props"; }
setting() { awk -v k="$2" 'index($0, k "=") == 1 { print substr($0, length(k) + 2); f=1; exit } END { if (!f) exit 1 }' "$STATE/settings/$1" 2>/dev/null; }
user_ids() { awk -F'|' 'NF { print $1 }' "$STATE/users"; }
user_exists() { awk -F'|' -v id="$1" '$1 == id { f=1 } END { exit !f }' "$STATE/users"; }
pkg_field() { awk -F'|' -v n="$1" -v i="$2" '$1 == n { print $i; exit }' "$STATE/packages"; }
pkg_exists() { awk -F'|' -v n="$1" '$1 == n { f=1 } END { exit !f }' "$STATE/packages"; }
# record_of PKG USER: prints true/false when the user has a record of the package.
record_of() { awk -F'|' -v n="$1" -v u="$2" '$1 == n && $2 == u { print $3; exit }' "$STATE/package-users"; }
installed_for() { [ "$(record_of "$1" "$2")" = true ]; }
is_system() { case " $(pkg_field "$1" 3) " in *" SYSTEM "*) return 0;; esac; return 1; }
apk_of() {
    if [ -f "$ROOT/data/app/$1-1/base.apk" ]; then echo "/data/app/$1-1/base.apk"
    elif is_system "$1"; then echo "/system/app/$1/$1.apk"
    else echo "/data/app/$1-1/base.apk"; fi
}
data_inode() { local d="$ROOT/data/user/$2/$1"; if [ -d "$d" ]; then stat -c %i "$d"; else echo 0; fi; }

# Rewrites a state file through awk (program and variables as arguments), keeping it whole.
edit_state() {
    local file=$STATE/$1; shift
    awk "$@" "$file" > "$file.new" && mv "$file.new" "$file"
}
# enabled_of PKG USER: the package's enabled state for the user (0 default, 1 enabled, 2 disabled,
# 3 disabled by the user, 4 disabled until used).
enabled_of() { awk -F'|' -v n="$1" -v u="$2" '$1 == n && $2 == u { e = $4 } END { print e + 0 }' "$STATE/package-users"; }
set_record() { local e=${4:-$(enabled_of "$1" "$2")}; edit_state package-users -F'|' -v n="$1" -v u="$2" -v l="$1|$2|$3|$e" \
    '!($1 == n && $2 == u) && NF { print } END { print l }'; }
drop_record() { edit_state package-users -F'|' -v n="$1" -v u="$2" '!($1 == n && $2 == u) && NF'; }
drop_package() {
    edit_state packages -F'|' -v n="$1" '$1 != n && NF'
    edit_state package-users -F'|' -v n="$1" '$1 != n && NF'
    rm -rf "$ROOT/data/app/$1-1"
}
