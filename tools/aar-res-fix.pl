#!/usr/bin/perl
# Rewrites copies of AAR res/ folders so that aapt v1 (Debian's) accepts what AGP/aapt2 put in them.
#   perl aar-res-fix.pl [--api N --fw-attrs FILE --removed FILE] RESDIR...
# Always:
#  1. <id name="x"/>                        -> <item type="id" name="x"/>   (aapt1 knows no <id> tag)
#  2. <macro name="m">v</macro>, @macro/m   -> v inlined, macro dropped     (aapt2-only feature)
#  3. "@id/x" in layout/menu/xml/... files  -> "@+id/x"                      (aapt1: no forward id references)
#  4. <attr format=".." name="android:x"/>  -> <attr name="android:x"/>     (aapt1: "already defined")
#  5. <dimen name="x">30%</dimen>           -> <item type="dimen" format="fraction" ...>  ("Fraction types not allowed")
# With --api/--fw-attrs (framework-res.apk older than the AARs' compileSdk):
#  6. folders qualified -vNN with NN > api are dropped (they reference newer framework resources)
#  7. android:x attributes unknown to the framework are dropped from declare-styleables (recorded in
#     --removed as "styleable attr", for r-fix.pl) and from XML elements
use strict; use warnings; use File::Find; use File::Path qw(remove_tree);
my ($api, $fwattrs, $removed);
while (@ARGV && $ARGV[0] =~ /^--/) {
  my $o = shift; my $v = shift;
  if ($o eq '--api') { $api = $v } elsif ($o eq '--fw-attrs') { $fwattrs = $v } elsif ($o eq '--removed') { $removed = $v }
  else { die "unknown option $o\n" }
}
my %known; if ($fwattrs) { open my $h, '<', $fwattrs or die "$fwattrs: $!"; while (<$h>) { chomp; $known{$_} = 1 } }
my $dropped = 0;
if ($api) {
  my @gone; find(sub { push @gone, $File::Find::name if -d && /^[a-z]+-.*\bv(\d+)$/ && $1 > $api
                                                          || -d && /^[a-z]+-(?:.*-)?v(\d+)-/ && $1 > $api }, @ARGV);
  for (@gone) { remove_tree($_); $dropped++ }
}
my @files; find(sub { push @files, $File::Find::name if /\.xml$/ }, @ARGV);
my %macro;
for my $f (@files) {
  next unless $f =~ m#/values[^/]*/[^/]+$#;
  open my $h, '<', $f or die "$f: $!"; local $/; my $t = <$h>; close $h;
  while ($t =~ m#<macro name="([^"]+)">([^<]*)</macro>#g) { $macro{$1} = $2; }
}
for (1..5) { for my $k (keys %macro) { $macro{$k} =~ s#\@macro/([\w.]+)#exists $macro{$1} ? $macro{$1} : "\@macro/$1"#ge; } }
my ($changed, @rm) = (0);
my $unknown = sub { my $a = shift; return %known && !$known{$a} };
for my $f (@files) {
  open my $h, '<', $f or die "$f: $!"; local $/; my $t = <$h>; close $h; my $o = $t;
  if ($f =~ m#/values[^/]*/[^/]+$#) {
    $t =~ s#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
    $t =~ s#<id\s+name="([^"]+)"\s*>\s*</id>#<item type="id" name="$1"/>#g;
    $t =~ s#[ \t]*<macro name="[^"]+">[^<]*</macro>\n?##g;
    $t =~ s#<attr\s+format="[^"]*"\s+name="(android:[^"]+)"#<attr name="$1"#g;
    $t =~ s#<attr\s+name="(android:[^"]+)"\s+format="[^"]*"#<attr name="$1"#g;
    $t =~ s#<dimen name="([^"]+)">(\s*-?[0-9.]+%p?\s*)</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g;
    if (%known) {
      $t =~ s{(<declare-styleable\s+name="([^"]+)"\s*>)(.*?)(</declare-styleable>)}{
        my ($open, $sty, $body, $close) = ($1, $2, $3, $4);
        $body =~ s{\s*<attr\s+name="android:(\w+)"\s*/>}{ $unknown->($1) ? do { push @rm, "$sty $1"; '' } : $& }ge;
        "$open$body$close" }gse;
    }
  } else {
    $t =~ s#"\@id/#"\@+id/#g;
    if (%known) { $t =~ s{\s+android:(\w+)="[^"]*"}{ $unknown->($1) ? '' : $& }ge; }
  }
  $t =~ s#\@macro/([\w.]+)#exists $macro{$1} ? $macro{$1} : die "unknown macro $1 in $f\n"#ge;
  if ($t ne $o) { open my $w, '>', $f or die "$f: $!"; print $w $t; close $w; $changed++; }
}
if ($removed) { open my $w, '>', $removed or die; my %s; print $w "$_\n" for grep { !$s{$_}++ } @rm; close $w; }
print "aar-res-fix: ", scalar(@files), " xml files, $changed rewritten, ", scalar(keys %macro), " macros inlined",
      ($api ? ", $dropped folders newer than API $api dropped, " . scalar(@rm) . " unknown android attrs dropped from styleables" : ""), "\n";
