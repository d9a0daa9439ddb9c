;; Defines Functor. The protocol method takes the structure first for dispatch, and fmap flips the
;; arguments into the usual order and also has a curried one-argument form. <$, void and unzip are
;; built on fmap. The law predicates compare with =. Vectors get an instance through mapv.
(ns ^{:doc "Functor \u2014 structures that can be mapped over.
   https://hackage.haskell.org/package/base/docs/Data-Functor.html

   In Haskell: class Functor f where
     fmap :: (a -> b) -> f a -> f b

   Laws:
     (fmap id fa) = fa                              \u2014 identity
     (fmap (comp f g) fa) = (fmap f (fmap g fa))    \u2014 composition"}
  hyperfiddle.ct.functor)

(defprotocol Functor
  "https://hackage.haskell.org/package/base/docs/Data-Functor.html#t:Functor"
  (-fmap [fa f] "fmap :: (a -> b) -> f a -> f b. The structure comes first for dispatch."))

(defn fmap
  "fmap :: Functor f => (a -> b) -> f a -> f b
   https://hackage.haskell.org/package/base/docs/Data-Functor.html#v:fmap

  Curried \u2013 arities with ... return a fn expecting the remaining args."
  {:arglists '(^{:curried true} [f...] [f fa])}
  ;; (fmap inc) returns a fn of the structure, ready for comp or later application.
  ([f] (fn [fa] (fmap f fa)))
  ([f fa] (-fmap fa f)))

(defn <$
  "(<$) :: Functor f => a -> f b -> f a
   https://hackage.haskell.org/package/base/docs/Data-Functor.html#v:-60--36-
   Replace every value in the structure with a."
  [a fb] (fmap (constantly a) fb))

(defn void
  "void :: Functor f => f a -> f ()
   https://hackage.haskell.org/package/base/docs/Data-Functor.html#v:void"
  [fa] (<$ nil fa))

(defn unzip
  "unzip :: Functor f => f (a, b) -> (f a, f b)
   https://hackage.haskell.org/package/base/docs/Data-Functor.html#v:unzip"
  [fab] [(fmap first fab) (fmap second fab)])

(defn identity-law
  "fmap id = id"
  [fa] (= (fmap identity fa) fa))

(defn composition-law
  "fmap (f . g) = fmap f . fmap g"
  [f g fa] (= (fmap (comp f g) fa) (fmap f (fmap g fa))))

; vectors map every element
(extend-protocol Functor
  clojure.lang.IPersistentVector
  ;; mapv maps eagerly and keeps the result a vector.
  (-fmap [fa f] (mapv f fa)))
