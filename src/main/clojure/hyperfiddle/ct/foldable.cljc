(ns ^{:doc "Foldable \u2014 structures that can be summarised into a single value.
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html

   In Haskell: class Foldable t where
     foldMap :: Monoid m => (a -> m) -> t a -> m

   Minimal complete definition: foldMap. foldl, foldr and null can be
   overridden through the optional FoldableFoldl, FoldableFoldr and
   FoldableNull protocols; every other function is derived.

   Empty structures: foldMap calls (mempty), which requires monoid/*context*
   to be bound, and traverse_/foldlM/foldrM call (pure), which requires
   ap/*context*."}
  hyperfiddle.ct.foldable
  (:refer-clojure :exclude [concat])
  (:require [hyperfiddle.ct.functor :refer [fmap]]
            [hyperfiddle.ct.applicative :refer [liftA2 pure]]
            [hyperfiddle.ct.monad :refer [bind]]
            [hyperfiddle.ct.monoid :as monoid]))

(defprotocol Foldable
  "https://hackage.haskell.org/package/base/docs/Data-Foldable.html#t:Foldable"
  (-foldMap [ta a->m] "foldMap :: Monoid m => (a -> m) -> t a -> m"))

(defprotocol FoldableFoldl
  "Optional override for foldl."
  (-foldl [ta f z] "foldl :: (b -> a -> b) -> b -> t a -> b"))

(defprotocol FoldableFoldr
  "Optional override for foldr."
  (-foldr [ta f z] "foldr :: (a -> b -> b) -> b -> t a -> b"))

(defprotocol FoldableNull
  "Optional override for null."
  (-null [ta] "null :: t a -> Bool"))

(defn foldMap
  "foldMap :: (Foldable t, Monoid m) => (a -> m) -> t a -> m
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldMap"
  [a->m ta] (-foldMap ta a->m))

(defn fold
  "fold :: (Foldable t, Monoid m) => t m -> m
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:fold"
  [tm] (foldMap identity tm))

;; Binding the monoid context to [] lets foldMap return [] for an empty structure; each element
;; becomes a one-element vector, so the result lists the elements in fold order.
(defn- to-vector [ta] (monoid/with-context [] (foldMap vector ta)))

(defn foldl
  "foldl :: Foldable t => (b -> a -> b) -> b -> t a -> b
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldl"
  [f z ta]
  (if (satisfies? FoldableFoldl ta)
    (-foldl ta f z)
    ;; The collected vector is reduced from the left, with f taking the accumulator first.
    (reduce f z (to-vector ta))))

(defn foldr
  "foldr :: Foldable t => (a -> b -> b) -> b -> t a -> b
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldr"
  [f z ta]
  (if (satisfies? FoldableFoldr ta)
    (-foldr ta f z)
    ;; rseq walks from the end and the step flips arguments, so elements 1 2 3 with - and 10 give
    ;; (- 1 (- 2 (- 3 10))) = -8; an empty vector makes rseq nil and reduce returns z.
    (reduce (fn [b a] (f a b)) z (rseq (to-vector ta)))))

(defn toList
  "toList :: Foldable t => t a -> [a]
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:toList"
  [ta] (foldr cons () ta))

(defn null
  "null :: Foldable t => t a -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:null"
  [ta]
  (if (satisfies? FoldableNull ta)
    (-null ta)
    ;; Any element makes the step return false, and an empty structure leaves the initial true;
    ;; without an override, every element is still collected first.
    (foldr (fn [_ _] false) true ta)))

(defn length
  "length :: Foldable t => t a -> Int
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:length"
  [ta] (foldl (fn [n _] (inc n)) 0 ta))

(defn foldl1
  "foldl1 :: Foldable t => (a -> a -> a) -> t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldl1
   Throws on an empty structure."
  [f ta]
  ;; Without a start value, reduce begins from the first element: for 10, 2, 3 with - this gives (-
  ;; (- 10 2) 3) = 5.
  (let [as (toList ta)]
    (if (seq as)
      (reduce f as)
      (throw (ex-info "foldl1: empty structure" {:type (type ta)})))))

(defn fold-and
  "and :: Foldable t => t Bool -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:and"
  [ta] (foldr (fn [a b] (and a b)) true ta))

(defn fold-or
  "or :: Foldable t => t Bool -> Bool
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:or"
  [ta] (foldr (fn [a b] (or a b)) false ta))

(defn sum
  "sum :: (Foldable t, Num a) => t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:sum"
  [ta] (foldl + 0 ta))

(defn product
  "product :: (Foldable t, Num a) => t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:product"
  [ta] (foldl * 1 ta))

(defn maximum
  "maximum :: (Foldable t, Ord a) => t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:maximum
   Throws on an empty structure."
  [ta] (foldl1 (fn [a b] (if (neg? (compare a b)) b a)) ta))

(defn minimum
  "minimum :: (Foldable t, Ord a) => t a -> a
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:minimum
   Throws on an empty structure."
  [ta] (foldl1 (fn [a b] (if (pos? (compare a b)) b a)) ta))

(defn concatMap
  "concatMap :: Foldable t => (a -> [b]) -> t a -> [b]
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:concatMap"
  [f ta] (foldr (fn [a bs] (clojure.core/concat (f a) bs)) () ta))

(defn concat
  "concat :: Foldable t => t [a] -> [a]
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:concat"
  [tas] (concatMap identity tas))

(defn traverse_
  "traverse_ :: (Foldable t, Applicative f) => (a -> f b) -> t a -> f ()
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:traverse_
   Run the effects, discarding the results. An empty structure needs ap/*context*."
  [a->fb ta]
  (if-let [[a & as] (seq (toList ta))]
    (reduce (fn [acc a] (liftA2 (fn [_ _] nil) acc (a->fb a)))
            (fmap (constantly nil) (a->fb a))
            as)
    (pure nil)))

(defn for_
  "for_ :: (Foldable t, Applicative f) => t a -> (a -> f b) -> f ()
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:for_"
  [ta a->fb] (traverse_ a->fb ta))

(defn sequenceA_
  "sequenceA_ :: (Foldable t, Applicative f) => t (f a) -> f ()
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:sequenceA_"
  [tfa] (traverse_ identity tfa))

(defn- fold-m
  "Thread z through (step z a) for each a, binding each monadic result."
  [step z as]
  ;; The first step runs on z directly, and each later element is bound onto the previous monadic
  ;; result, so step always sees the unwrapped accumulator; with z 10 and one element 1 under
  ;; Identity this gives (->Identity 11).
  (if-let [[a & as] (seq as)]
    (reduce (fn [mz a] (bind mz #(step % a))) (step z a) as)
    (pure z)))

(defn foldlM
  "foldlM :: (Foldable t, Monad m) => (b -> a -> m b) -> b -> t a -> m b
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldlM"
  [f z ta] (fold-m f z (toList ta)))

(defn foldrM
  "foldrM :: (Foldable t, Monad m) => (a -> b -> m b) -> b -> t a -> m b
   https://hackage.haskell.org/package/base/docs/Data-Foldable.html#v:foldrM"
  [f z ta] (fold-m (fn [b a] (f a b)) z (reverse (toList ta))))
