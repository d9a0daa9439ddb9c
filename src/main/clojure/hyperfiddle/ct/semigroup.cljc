(ns ^{:doc "Semigroup \u2014 types with an associative binary operation.
   https://hackage.haskell.org/package/base/docs/Data-Semigroup.html

   In Haskell: class Semigroup a where
     (<>) :: a -> a -> a

   Law: (<> (<> a b) c) = (<> a (<> b c))   \u2014 associativity"}
  hyperfiddle.ct.semigroup
  (:require [clojure.set :as set]))

(defprotocol Semigroup
  "https://hackage.haskell.org/package/base/docs/Data-Semigroup.html#t:Semigroup"
  (-<> [a b] "(<>) :: a -> a -> a. Combine two values associatively."))

(defn <>
  "(<>) :: Semigroup a => a -> a -> a
   https://hackage.haskell.org/package/base/docs/Data-Semigroup.html#v:-60--62-"
  [a b] (-<> a b))

(extend-protocol Semigroup
  java.lang.String
  (-<> [a b] (str a b))

  ; seqs and lists concatenate
  clojure.lang.ISeq
  (-<> [a b] (concat a b))

  clojure.lang.PersistentList$EmptyList
  (-<> [a b] (concat a b))

  clojure.lang.IPersistentVector
  (-<> [a b] (into a b))

  ; maps merge, the right operand wins on a shared key
  clojure.lang.IPersistentMap
  (-<> [a b] (merge a b))

  clojure.lang.IPersistentSet
  (-<> [a b] (set/union a b))

  ; a map entry combines key with key and value with value
  clojure.lang.AMapEntry
  (-<> [a b] (clojure.lang.MapEntry/create (<> (key a) (key b)) (<> (val a) (val b))))

  clojure.lang.PersistentQueue
  (-<> [a b] (into a b))

  ; keywords: the second wins (Haskell's Last)
  clojure.lang.Keyword
  (-<> [_a b] b))
