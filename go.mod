module lorviren

go 1.26.0

require (
	github.com/anacrolix/torrent v1.59.1
	golang.org/x/mobile v0.0.0-20261202152028-1141fba19917
	golang.org/x/time v0.16.0
)
