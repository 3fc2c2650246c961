// Package lorviren is the Go side of Lorviren; its engine is anacrolix/torrent.
package lorviren

import (
	"bytes"
	"cmp"
	"context"
	"encoding/json"
	"errors"
	"io"
	"net"
	"net/http"
	"os"
	"path"
	"path/filepath"
	"slices"
	"strings"
	"sync"
	"time"

	"github.com/anacrolix/torrent"
	"github.com/anacrolix/torrent/bencode"
	"github.com/anacrolix/torrent/metainfo"
	"github.com/anacrolix/torrent/storage"
	"golang.org/x/time/rate"
)

const (
	PieceEmpty int32 = iota
	PieceComplete
	PieceChecking
	PiecePartial
	PieceWriting
	PieceUnpended
)

const (
	StatusPaused int32 = iota
	StatusDownloading
	StatusSeeding
	StatusChecking
	StatusQueued
)

var (
	ActiveCount       = 3
	BindAddr          = ":0"
	QueueTimeout      = 60
	RefreshPort       = 60
	SocketsPerTorrent = 40
)

type BytesInfo struct{ Downloaded, Uploaded int64 }

type File struct {
	Path                   string
	Length, BytesCompleted int64
	Check                  bool
}

type InfoTorrent struct {
	Creator, Comment string
	CreateOn         int64
}

type Peer struct {
	Addr, Client         string
	Downloaded, Uploaded int64
}

type StatsTorrent struct{ Downloaded, Uploaded, Downloading, Seeding int64 }

type Tracker struct{}

type FileStorageTorrent interface {
	CreateZeroLengthFile(path, file string) error
	ReadFileAt(path, file string, buf *Buffer, off int64) (int, error)
	Remove(path, file string) error
	Rename(path, oldPath, newPath string) error
	WriteFileAt(path, file string, buf []byte, off int64) (int, error)
}

// Buffer takes the Length bytes that a ReadFileAt writes.
type Buffer struct {
	b []byte
	n int
}

func (b *Buffer) Length() int { return len(b.b) }

func (b *Buffer) Write(p []byte, off, n int) (int, error) {
	if off < 0 || n < 0 || off+n > len(p) {
		return 0, errors.New("index out of range")
	}
	n = copy(b.b[b.n:], p[off:off+n])
	b.n += n
	return n, nil
}

// tor is a torrent added here: its file i is names[i] in dir, kept by fs.
type tor struct {
	*torrent.Torrent
	mi        *metainfo.MetaInfo
	dir, name string
	fs        FileStorageTorrent
	lens      []int64
	names     []string
	peers     []*torrent.PeerConn
	cell      int

	active, queued             bool
	order                      int
	doneAt                     time.Time
	done, downloading, seeding int64
}

var (
	client    *torrent.Client
	lastErr   error
	mu        sync.Mutex
	tors      map[int]*tor
	seq       int
	pausedSet []*tor
	announces [][]string
	callers   FileStorageTorrent
	ports     []string
	portsAt   time.Time
	down, up  = rate.NewLimiter(rate.Inf, 1<<16), rate.NewLimiter(rate.Inf, 1<<16)
)

func set(err error) bool { lastErr = err; return err == nil }

func lock() func() { mu.Lock(); return mu.Unlock }

func get(idx int) *tor { defer lock()(); return tors[idx] }

// Create starts the engine, which keeps its own state in the folder o.
func Create(o string) bool {
	c := torrent.NewDefaultClientConfig()
	c.DataDir, c.Seed, c.NoDHT, c.NoDefaultPortForwarding = o, true, true, true
	c.DownloadRateLimiter, c.UploadRateLimiter = down, up
	h, _, err := net.SplitHostPort(BindAddr)
	if err != nil {
		return set(err)
	}
	c.SetListenAddr(BindAddr)
	c.DisableIPv6 = net.ParseIP(h).To4() != nil
	cl, err := torrent.NewClient(c)
	client, tors, pausedSet, portsAt = cl, map[int]*tor{}, nil, time.Time{}
	go func() {
		for ; client == cl && err == nil; time.Sleep(time.Second) {
			unlock := lock()
			schedule()
			unlock()
		}
	}()
	return set(err)
}

func Close() { defer lock()(); client.Close(); client = nil }

func Error() string {
	if lastErr == nil {
		return ""
	}
	return lastErr.Error()
}

func ListenAddr() string { return client.ListenAddrs()[0].String() }

func limit(l *rate.Limiter, n int) {
	if l.SetLimit(rate.Inf); n >= 0 {
		l.SetLimit(rate.Limit(n))
		l.SetBurst(max(n, 1<<16))
	}
}

func SetDownloadRate(n int) { limit(down, n) }

func SetUploadRate(n int) { limit(up, n) }

func Stats() *BytesInfo {
	s := client.Stats()
	return &BytesInfo{s.BytesReadData.Int64(), s.BytesWrittenData.Int64()}
}

func Pause() {
	defer lock()()
	pausedSet = []*tor{}
	for _, t := range tors {
		if t.active {
			pausedSet = append(pausedSet, t)
			stop(t)
		}
	}
}

func Resume() {
	defer lock()()
	for _, t := range pausedSet {
		start(t)
	}
	pausedSet = nil
}

func Paused() bool { return pausedSet != nil }

// listenPorts is read again RefreshPort seconds after the last time.
func listenPorts() []string {
	if time.Since(portsAt) >= time.Duration(RefreshPort)*time.Second {
		ports, portsAt = nil, time.Now()
		for _, a := range client.ListenAddrs() {
			ports = append(ports, a.Network()+" "+a.String())
		}
	}
	return ports
}

func PortCount() int { return len(listenPorts()) }

func Port(i int) string { return listenPorts()[i] }

func PortCheck() (bool, error) {
	c, err := net.Dial("tcp", ListenAddr())
	if err == nil {
		c.Close()
	}
	return err == nil, err
}

func SetDefaultAnnouncesList(v string) {
	announces = nil
	for _, u := range strings.Fields(v) {
		announces = append(announces, []string{u})
	}
}

func CreateTorrentFile(p string) []byte {
	var info metainfo.Info
	if !set(info.BuildFromFilePath(p)) {
		return nil
	}
	return bencode.MustMarshal(metainfo.MetaInfo{AnnounceList: announces, CreatedBy: "Lorviren", CreationDate: time.Now().Unix(), InfoBytes: bencode.MustMarshal(info)})
}

// add adds s's metainfo, or else its magnet, with its name and selection and data in dir.
func add(dir string, s saved, err error) int {
	t, spec, isNew := &tor{dir: dir, name: s.Name, fs: cmp.Or[FileStorageTorrent](callers, osFiles{})}, &torrent.TorrentSpec{}, false
	if err == nil && s.Meta != nil {
		if t.mi, err = metainfo.Load(bytes.NewReader(s.Meta)); err == nil {
			spec, err = torrent.TorrentSpecFromMetaInfoErr(t.mi)
		}
	} else if err == nil {
		if spec, err = torrent.TorrentSpecFromMagnetUri(s.Magnet); err == nil && spec.InfoHash.IsZero() && !spec.InfoHashV2.Ok {
			err = errors.New("no infohash in magnet")
		}
	}
	if err == nil {
		spec.Storage = t
		t.Torrent, isNew, err = client.AddTorrentSpec(spec)
	}
	if err == nil && !isNew {
		err = errors.New("torrent already added")
	}
	if !set(err) {
		return -1
	}
	stop(t)
	t.SetMaxEstablishedConns(SocketsPerTorrent)
	sel := func() {
		<-t.GotInfo()
		for i, f := range files(t) {
			f.SetPriority(prio(!slices.Contains(s.Skip, i)))
		}
	}
	if t.mi == nil {
		go sel()
	} else {
		sel()
	}
	defer lock()()
	seq++
	tors[seq] = t
	return seq
}

func AddTorrent(p string) int {
	b, err := os.ReadFile(p)
	return add(filepath.Dir(p), saved{Meta: b}, err)
}

func AddTorrentFromBytes(p string, buf []byte) int {
	return add(p, saved{Meta: buf}, nil)
}

func AddTorrentFromURL(url, targetPath string) int {
	r, err := http.Get(url)
	var b []byte
	if err == nil {
		defer r.Body.Close()
		b, err = io.ReadAll(r.Body)
	}
	return add(targetPath, saved{Meta: b}, err)
}

func AddMagnet(magnet, dir string) int { return add(dir, saved{Magnet: magnet}, nil) }

func Count() int { defer lock()(); return len(tors) }

func RemoveTorrent(idx int) { defer lock()(); tors[idx].Drop(); delete(tors, idx) }

type saved struct {
	Meta         []byte
	Magnet, Name string
	Skip         []int
}

func SaveTorrent(idx int) []byte {
	s := saved{GetTorrent(idx), TorrentMagnet(idx), TorrentName(idx), nil}
	for i, f := range files(get(idx)) {
		if !selected(f) {
			s.Skip = append(s.Skip, i)
		}
	}
	b, _ := json.Marshal(s)
	return b
}

func LoadTorrent(p string, buf []byte) int {
	var s saved
	err := json.Unmarshal(buf, &s)
	return add(p, s, err)
}

func GetTorrent(idx int) []byte {
	t := get(idx)
	if t.Info() == nil {
		return nil
	}
	mi := t.Metainfo()
	return bencode.MustMarshal(cmp.Or(t.mi, &mi))
}

func start(t *tor) {
	seq++
	t.active, t.order, t.doneAt = true, seq, time.Now()
	t.AllowDataUpload()
	schedule()
}

func stop(t *tor) {
	t.active, t.queued = false, false
	t.DisallowDataDownload()
	t.DisallowDataUpload()
}

func files(t *tor) []*torrent.File {
	if t.Info() == nil {
		return nil
	}
	return t.Files()
}

func complete(t *tor) bool { d, l := pending(t); return t.Info() != nil && d == l }

// schedule lets ActiveCount torrents download, queues the rest, sends one idle for
// QueueTimeout seconds to the back and counts the seconds spent; mu is held.
func schedule() {
	var q []*tor
	for _, t := range tors {
		if !t.active {
			continue
		}
		if d, l := pending(t); t.Info() != nil && d == l {
			t.seeding++
			continue
		} else if d != t.done {
			t.done, t.doneAt = d, time.Now()
		}
		q = append(q, t)
	}
	slices.SortFunc(q, func(a, b *tor) int { return a.order - b.order })
	for i, t := range q {
		if t.queued = i >= ActiveCount; t.queued {
			t.DisallowDataDownload()
			t.doneAt = time.Now()
			continue
		}
		t.AllowDataDownload()
		t.downloading++
		if len(q) > ActiveCount && time.Since(t.doneAt) >= time.Duration(QueueTimeout)*time.Second {
			seq++
			t.order, t.doneAt = seq, time.Now()
		}
	}
}

func StartTorrent(idx int) bool { defer lock()(); start(tors[idx]); return true }

func StopTorrent(idx int) { defer lock()(); stop(tors[idx]) }

func TorrentActive(idx int) bool { return get(idx).active }

func TorrentStatus(idx int) int32 {
	t := get(idx)
	for _, r := range t.PieceStateRuns() {
		if r.Checking {
			return StatusChecking
		}
	}
	defer lock()()
	switch {
	case !t.active:
		return StatusPaused
	case complete(t):
		return StatusSeeding
	case t.queued:
		return StatusQueued
	}
	return StatusDownloading
}

// check queues t's pieces to hash under mu, which drops and closes take: v1.59.1 hangs if one comes between.
func check(t *tor) {
	ctx, cancel := context.WithCancel(context.Background())
	cancel()
	defer lock()()
	for i := range info(t).NumPieces() {
		t.Piece(i).VerifyDataContext(ctx)
	}
}

func CheckTorrent(idx int) { check(get(idx)) }

func PendingCompleted(idx int) bool { return complete(get(idx)) }

func WaitAll() bool {
	for all := false; !all; time.Sleep(time.Second) {
		unlock := lock()
		all = true
		for _, t := range tors {
			all = all && (!t.active || complete(t))
		}
		unlock()
	}
	return true
}

func DownloadMetadata(idx int) bool {
	t := get(idx)
	select {
	case <-t.GotInfo():
		return true
	case <-t.Closed():
		return false
	}
}

func MetaTorrent(idx int) bool { return get(idx).Info() != nil }

func TorrentName(idx int) string { t := get(idx); return cmp.Or(t.name, t.Name()) }

func TorrentHash(idx int) string { return get(idx).InfoHash().HexString() }

func TorrentMagnet(idx int) string {
	t := get(idx)
	ih := t.InfoHash()
	return t.Metainfo().Magnet(&ih, t.Info()).String()
}

func TorrentInfo(idx int) *InfoTorrent {
	mi := cmp.Or(get(idx).mi, &metainfo.MetaInfo{})
	return &InfoTorrent{mi.CreatedBy, mi.Comment, mi.CreationDate}
}

func TorrentStats(idx int) *StatsTorrent {
	t := get(idx)
	s := t.Stats()
	return &StatsTorrent{s.BytesReadData.Int64(), s.BytesWrittenData.Int64(), t.downloading, t.seeding}
}

func TorrentBytesCompleted(idx int) int64 { return get(idx).BytesCompleted() }

func TorrentBytesLength(idx int) int64 { return get(idx).Length() }

func pending(t *tor) (d, l int64) {
	for _, f := range files(t) {
		if selected(f) {
			d, l = d+f.BytesCompleted(), l+f.Length()
		}
	}
	return
}

func TorrentPendingBytesCompleted(idx int) int64 { d, _ := pending(get(idx)); return d }

func TorrentPendingBytesLength(idx int) int64 { _, l := pending(get(idx)); return l }

func info(t *tor) *metainfo.Info { return cmp.Or(t.Info(), &metainfo.Info{}) }

func TorrentPieceLength(idx int) int64 { return info(get(idx)).PieceLength }

func TorrentPiecesCount(idx int) int { return info(get(idx)).NumPieces() }

func TorrentPiecesCompactCount(idx, size int) int {
	t := get(idx)
	t.cell = size
	return (info(t).NumPieces() + size - 1) / size
}

func TorrentPiecesCompact(idx, i int) int32 {
	t, n, done, unpended := get(idx), 0, 0, 0
	for p := i * t.cell; p < min(t.NumPieces(), (i+1)*t.cell); p++ {
		switch s := t.PieceState(p); {
		case s.Checking:
			return PieceChecking
		case s.Partial:
			return PieceWriting
		case s.Complete:
			done++
		case s.Priority == torrent.PiecePriorityNone:
			unpended++
		}
		n++
	}
	switch {
	case done == n:
		return PieceComplete
	case done > 0:
		return PiecePartial
	case unpended == n:
		return PieceUnpended
	}
	return PieceEmpty
}

// TorrentPeersCount takes the list that TorrentPeers reads.
func TorrentPeersCount(idx int) int { t := get(idx); t.peers = t.PeerConns(); return len(t.peers) }

func TorrentPeers(idx, i int) *Peer {
	c := get(idx).peers[i]
	n, _ := c.PeerClientName.Load().(string)
	s := c.Stats()
	return &Peer{c.RemoteAddr.String(), n, s.BytesReadData.Int64(), s.BytesWrittenData.Int64()}
}

func prio(v bool) torrent.PiecePriority {
	if v {
		return torrent.PiecePriorityNormal
	}
	return torrent.PiecePriorityNone
}

func selected(f *torrent.File) bool { return f.Priority() != torrent.PiecePriorityNone }

func TorrentFilesCount(idx int) int { return len(files(get(idx))) }

func TorrentFiles(idx, i int) *File {
	t := get(idx)
	f := files(t)[i]
	return &File{strings.TrimPrefix(t.names[i], t.top()+"/"), f.Length(), f.BytesCompleted(), selected(f)}
}

func TorrentFilesCheck(idx, i int, v bool) { files(get(idx))[i].SetPriority(prio(v)) }

func TorrentFilesCheckAll(idx int, v bool) { TorrentFilesCheckFilter(idx, "", v) }

func TorrentFilesCheckFilter(idx int, ext string, v bool) {
	for _, f := range files(get(idx)) {
		if strings.HasSuffix(f.Path(), ext) {
			f.SetPriority(prio(v))
		}
	}
}

func TorrentFileDeleteUnselected(idx int) {
	t := get(idx)
	for i, f := range files(t) {
		if !selected(f) {
			t.fs.Remove(t.dir, t.names[i])
		}
	}
	check(t)
}

func (t *tor) top() string { s, _, _ := strings.Cut(t.names[0], "/"); return s }

// rename renames the file or folder o to n.
func (t *tor) rename(o, n string) bool {
	ok := set(t.fs.Rename(t.dir, o, n))
	for i, f := range t.names {
		if ok && (f == o || strings.HasPrefix(f, o+"/")) {
			t.names[i] = n + f[len(o):]
		}
	}
	return ok
}

func TorrentFileRename(idx, i int, val string) bool {
	t := get(idx)
	return t.rename(t.names[i], path.Join(path.Dir(t.names[i]), val))
}

func TorrentRename(idx int, name string) bool {
	t := get(idx)
	if t.names == nil || !t.rename(t.top(), name) {
		return false
	}
	t.name = name
	return true
}

func TorrentSetName(idx int, name string) { get(idx).name = name }

// TorrentStorageSet keeps the data of torrents added later in s (in local files when s is nil).
func TorrentStorageSet(s FileStorageTorrent) { callers = s }

type osFiles struct{}

func (osFiles) CreateZeroLengthFile(p, file string) error {
	_, err := osFiles{}.WriteFileAt(p, file, nil, 0)
	return err
}

func (osFiles) ReadFileAt(p, file string, b *Buffer, off int64) (int, error) {
	f, err := os.Open(filepath.Join(p, file))
	if err == nil {
		defer f.Close()
		b.n, err = f.ReadAt(b.b, off)
	}
	return b.n, err
}

func (osFiles) Remove(p, file string) error { return os.Remove(filepath.Join(p, file)) }

func (osFiles) Rename(p, o, n string) error {
	return os.Rename(filepath.Join(p, o), filepath.Join(p, n))
}

func (osFiles) WriteFileAt(p, file string, b []byte, off int64) (int, error) {
	name := filepath.Join(p, file)
	os.MkdirAll(filepath.Dir(name), 0o755)
	f, err := os.OpenFile(name, os.O_CREATE|os.O_WRONLY, 0o644)
	if err != nil {
		return 0, err
	}
	defer f.Close()
	return f.WriteAt(b, off)
}

func (t *tor) OpenTorrent(_ context.Context, info *metainfo.Info, ih metainfo.Hash) (storage.TorrentImpl, error) {
	for i, f := range info.UpvertedFiles() {
		t.lens, t.names = append(t.lens, f.Length), append(t.names, path.Join(append([]string{info.BestName()}, f.BestPath()...)...))
		if f.Length == 0 {
			t.fs.CreateZeroLengthFile(t.dir, t.names[i])
		}
	}
	pc := storage.NewMapPieceCompletion()
	return storage.TorrentImpl{Piece: func(p metainfo.Piece) storage.PieceImpl {
		return piece{t, pc, p.Offset(), metainfo.PieceKey{InfoHash: ih, Index: p.Index()}}
	}, Close: pc.Close}, nil
}

type piece struct {
	t   *tor
	pc  storage.PieceCompletion
	off int64
	key metainfo.PieceKey
}

func (p piece) ReadAt(b []byte, off int64) (int, error)  { return p.t.io(b, p.off+off, false) }
func (p piece) WriteAt(b []byte, off int64) (int, error) { return p.t.io(b, p.off+off, true) }
func (p piece) MarkComplete() error                      { return p.pc.Set(p.key, true) }
func (p piece) MarkNotComplete() error                   { return p.pc.Set(p.key, false) }
func (p piece) Completion() storage.Completion           { c, _ := p.pc.Get(p.key); return c }

func (t *tor) io(b []byte, off int64, write bool) (n int, err error) {
	for i, l := range t.lens {
		if off >= l || n == len(b) {
			off -= l
			continue
		}
		c, k := b[n:n+int(min(int64(len(b)-n), l-off))], 0
		if write {
			k, err = t.fs.WriteFileAt(t.dir, t.names[i], c, off)
		} else {
			buf := &Buffer{b: c}
			_, err = t.fs.ReadFileAt(t.dir, t.names[i], buf, off)
			k = buf.n
		}
		if n += k; err != nil || k < len(c) {
			return n, cmp.Or(err, io.ErrUnexpectedEOF)
		}
		off = 0
	}
	if n < len(b) {
		err = io.EOF
	}
	return
}
