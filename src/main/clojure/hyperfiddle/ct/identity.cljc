(ns ^{:doc "Identity — the trivial functor wrapping a single value with no effects.
   https://hackage.haskell.org/package/base/docs/Data-Functor-Identity.html

   In Haskell: newtype Identity a = Identity { runIdentity :: a }

   Identity is the base case of nearly every type class hierarchy:
   - Applicative: pure = Identity, <*> = apply-and-rewrap
   - Monad: >>= = unwrap-apply-rewrap (no effects to sequence)
   - Comonad: extract = runIdentity, duplicate = Identity (nest one layer)
   - Foldable: single-element fold
   - Traversable: traverse f (Identity x) = Identity <$> f x

   It plays several essential roles:
   1. Law verification \u2014 Identity witnesses trivial cases in type class laws
   2. Functor composition \u2014 Compose Identity f \u2245 f
   3. Transformer base \u2014 IdentityT m \u2245 m (the 'do nothing' transformer)
   4. Traversable\u2192Functor bridge \u2014 fmap f = runIdentity . traverse (Identity . f)

   Design: deftype (not defrecord) \u2014 Identity is a value wrapper, not a map.
   defrecord's IPersistentMap lets (assoc (->Identity 42) :b 99) silently
   succeed, creating a broken instance no protocol method knows about.
   deftype gives us explicit control over equality, hashing, and printing.

   Design decision: we do NOT implement Functor on Object/:default (the
   implicit Identity context where (fmap inc 1) = (inc 1)). Object/:default
   is a catch-all \u2014 extending Functor there means every value silently
   satisfies Functor, masking bugs. A typo passing a String where a Maybe
   was expected would silently fmap over it instead of throwing.

   Instances: Functor, Applicative, Monad, Comonad, Foldable, Traversable."}
  hyperfiddle.ct.identity
  (:refer-clojure :exclude [extend concat])
  (:require
    [hyperfiddle.ct.functor :as fun :refer [Functor fmap <$ void unzip identity-law composition-law]]
    [hyperfiddle.ct.applicative :as ap :refer [Applicative fapply pure liftA2]]
    [hyperfiddle.ct.monad :as monad :refer [Monad bind return]]
    [hyperfiddle.ct.comonad :refer [Comonad extract duplicate extend extend-via-duplicate extract-duplicate-law duplicate-duplicate-law fmap-extract-duplicate-law fmap-extend-law]]
    [hyperfiddle.ct.foldable :refer [Foldable FoldableFoldl FoldableFoldr FoldableNull fold foldMap toList foldl foldr null length foldl1 fold-and fold-or sum product maximum minimum concat concatMap traverse_ for_ sequenceA_ foldlM foldrM]]
    [hyperfiddle.ct.traversable :refer [Traversable traverse sequenceA]]
    [hyperfiddle.ct.monoid :as monoid]
    [hyperfiddle.ct.semigroup :refer [<>]]
    [hyperfiddle.ct.function :refer [const id]]
    [hyperfiddle.rcf :refer [tests]]))

;; Identity has a 'protected' constructor in Haskell. It's runIdentity is
;; public however. We cannot hide the constructor in clojure.

#?(:clj
   ;; The single field a holds the wrapped value. Functor sits inline in the deftype, while the
   ;; other classes are attached after runIdentity exists.
   (deftype Identity [a]
     ;; toString backs both str and print-method
     Object
     (toString [this] (str "#" 'hyperfiddle.ct.identity/Identity [a]))
     ;; Mixes the hash of the type's symbol with the hash of a. Equal instances share the same a,
     ;; so they hash alike, and the value stays distinct from a bare a.
     (hashCode [this] (clojure.lang.Murmur3/mixCollHash (hash 'hyperfiddle.ct.identity/Identity) (hash a)))
     ;; Equal only to another Identity whose field is = to a. A bare 42 never equals (->Identity
     ;; 42).
     (equals [this other] (and (instance? Identity other)
                               (= a (.-a ^Identity other))))
     Functor
     ;; Applies a->b to the field and rewraps it: (fmap inc (->Identity 1)) gives Identity 2.
     (-fmap [Id-a a->b]
       (Identity. (a->b a))))
   :cljs
   ;; The ClojureScript twin of the type above. It hashes the vector [Identity a] instead of using
   ;; Murmur3.
   (deftype Identity [a]
     IEquiv (-equiv [o other] (and (instance? Identity other)
                                   (= a (.-a ^Identity other))))
     IHash (-hash [_] (hash [Identity a]))
     IPrintWithWriter (-pr-writer [_ writer _opts] (-write writer (str "#" 'hyperfiddle.ct.identity/Identity [a])))
     Functor
     (-fmap [Id-a a->b]
       (Identity. (a->b a)))))

;; On the JVM this writes the toString output, so pr and str agree. The method returns nil.
(defmethod print-method Identity [v w]
  #?(:clj  (.write ^java.io.Writer w (.toString ^Identity v))
     :cljs (write-all w (pr-str v)))
  nil)

(defn runIdentity
  "runIdentity :: Identity a -> a
   Unwrap the Identity container. The Identity F-algebra."
  [Id-a]
  (.-a ^Identity Id-a))

(clojure.core/extend Identity
  Applicative
  {:-fapply (fn [IDf IDa]
              ;; Binding the context lets pure build an Identity through the ap/-pure case below:
              ;; Identity inc applied to Identity 1 gives Identity 2.
              (binding [ap/*context* Identity]
                (pure ((runIdentity IDf) (runIdentity IDa)))))})

;; The Identity case of the ap/-pure multimethod, which wraps a directly.
(defmethod ap/-pure Identity [a]
  (->Identity a))

(clojure.core/extend Identity
  Monad
  {:-bind (fn [ma a->mb]
            ;; a->mb gets the raw value and its result is returned unwrapped. The function must
            ;; itself return an Identity, for example through pure under this binding.
            (binding [ap/*context* Identity]
              (a->mb (runIdentity ma))))})

;; duplicate nests the whole wrapper once, and extend is derived from duplicate.
(clojure.core/extend Identity
  Comonad
  {:-extract   (fn [IDa] (runIdentity IDa))
   :-duplicate (fn [IDa] (->Identity IDa))
   :-extend    (fn [IDa f] (extend-via-duplicate IDa f))})

(clojure.core/extend Identity
  Foldable
  {:-foldMap (fn [ta a->m]
               (a->m (runIdentity ta)))})

(clojure.core/extend Identity
  FoldableFoldl
  {:-foldl (fn [ta f z]
             ;; The seed comes first: with f as -, z as 10 and a value of 3, the result is (- 10
             ;; 3), which is 7.
             (f z (runIdentity ta)))})

(clojure.core/extend Identity
  FoldableFoldr
  {:-foldr (fn [ta f z]
             ;; The value comes first: the same inputs give (- 3 10), which is -7.
             (f (runIdentity ta) z))})

;; An Identity always holds exactly one element, so it is never empty.
(clojure.core/extend Identity
  FoldableNull
  {:-null (fn [_ta] false)})

(clojure.core/extend Identity
  Traversable
  {:-traverse (fn [ta a->fb]
                ;; fmap ->Identity lifts the Identity constructor over the applicative result fb
                (fmap ->Identity
                      ;; The applicative that a->fb returns decides the result's outer context.
                      ;; Identity ends up inside it.
                      (a->fb (runIdentity ta))))})
